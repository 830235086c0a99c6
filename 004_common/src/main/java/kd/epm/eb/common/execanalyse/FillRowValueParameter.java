/*
 * Carries the inputs for filling analysis row values as one mutable bean, so a caller can set them
 * once and pass a single object instead of a long argument list. Each setter stores the given
 * reference as is, and each getter hands back that same object. Lists and maps changed through a
 * getter are therefore changed for every holder of this instance. Most fields start null, unit
 * starts at 0 and expand at false; only hasAdjustMemberMap and redRolCols start as empty maps.
 */
package kd.epm.eb.common.execanalyse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;

public class FillRowValueParameter {
    private IModelCacheHelper modelCacheHelper;
    private List<String> insertEntryKeys;
    /**
     * Row data keyed by string, each value an Object array; null until setAnalyseDataMap is
     * called.
     */
    private Map<String, Object[]> analyseDataMap;
    private List<String> colKeyList;
    private Map<String, List<String>> queryParam;
    private Map<String, String> colKeys;
    private MemberShowType showType;
    private String mainDimKey;
    private String mainMember;
    /**
     * Held by reference, so writes into the array after setNewEntryRows are seen through
     * getNewEntryRows.
     */
    private int[] newEntryRows;
    /**
     * Primitive, so an instance that was never given a unit reports 0 rather than null.
     */
    private int unit;
    private Map<Long, SchemeColSetting> colSettingMap;
    /**
     * Boxed Long, so unlike unit it stays null when never set, and unboxing it then throws
     * NullPointerException.
     */
    private Long datasetId;
    private Map<String, Integer> metricDisplay;
    private Map<String, List<PropertyObj>> dimProperties;
    /**
     * Created empty with initial capacity 16, so getHasAdjustMemberMap never returns null unless
     * setHasAdjustMemberMap is passed null.
     */
    private Map<String, Map<String, String>>  hasAdjustMemberMap = new HashMap<>(16);

    public Map<String, Map<String, String>> getHasAdjustMemberMap() {
        return hasAdjustMemberMap;
    }

    /**
     * Replaces the whole outer map; entries put into the previous map are not carried over.
     */
    public void setHasAdjustMemberMap(Map<String, Map<String, String>> hasAdjustMemberMap) {
        this.hasAdjustMemberMap = hasAdjustMemberMap;
    }

    /**
     * Declared between the accessors but an ordinary instance field like the ones above; null
     * until set.
     */
    private AnalyseColTypeGroup analyseColTypeGroup;
    private List<String> rowDimKeys;
    /**
     * Starts as an empty map keyed by Integer, so callers may put entries without first calling
     * setRedRolCols.
     */
    private Map<Integer, List<String>> redRolCols = new HashMap<>(16);
    private boolean expand = false;

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getInsertEntryKeys() {
        return insertEntryKeys;
    }

    public void setInsertEntryKeys(List<String> insertEntryKeys) {
        this.insertEntryKeys = insertEntryKeys;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public String getMainMember() {
        return mainMember;
    }

    public void setMainMember(String mainMember) {
        this.mainMember = mainMember;
    }

    public int[] getNewEntryRows() {
        return newEntryRows;
    }

    public void setNewEntryRows(int[] newEntryRows) {
        this.newEntryRows = newEntryRows;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public Map<Long, SchemeColSetting> getColSettingMap() {
        return colSettingMap;
    }

    public void setColSettingMap(Map<Long, SchemeColSetting> colSettingMap) {
        this.colSettingMap = colSettingMap;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public Map<String, List<PropertyObj>> getDimProperties() {
        return dimProperties;
    }

    public void setDimProperties(Map<String, List<PropertyObj>> dimProperties) {
        this.dimProperties = dimProperties;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public Map<Integer, List<String>> getRedRolCols() {
        return redRolCols;
    }

    /**
     * Passing null here makes later getRedRolCols calls return null instead of the default empty
     * map.
     */
    public void setRedRolCols(Map<Integer, List<String>> redRolCols) {
        this.redRolCols = redRolCols;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }
}
