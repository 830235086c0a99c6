/*
 * Carries the state of one analysis query across repeated calls: model, dataset and scheme ids,
 * row, page and column dimension keys, period and column settings, paging position, split-query
 * counters and permission bookkeeping. Callers fill it through setters and add methods. A few
 * values are built lazily on first read: the model cache helper from modelId, the dimension list
 * from that helper and datasetId, and the next-page row members from nextPageStartRow. toMapValues
 * and the Map constructor round-trip a subset of fields as strings, JSON and Base64, and every
 * other field comes back at its default. The copy constructor copies only the ids, showEmpty, the
 * page index, and fresh copies of the period set, max month map and row keys.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class AnalyseQueryParameter {
    private Long modelId;
    private Long bizModelId;
    private Long datasetId;
    private Long schemeId;
    private Map<String, List<String>> queryParam;
    private IModelCacheHelper modelCacheHelper;
    private List<String> rowDimKeys;
    private List<String> rowDimControlKeys;
    private List<String> pageDimKeys;
    private String colDimKey;
    private Map<String, String> colKeys;
    /**
     * nextPageStartRow holds members joined by '!'. getNextPageStartRowMembers splits it and
     * caches the result in nextPageStartRowMembers.
     */
    private String nextPageStartRow;
    private String[] nextPageStartRowMembers;
    private Set<String> amountPeriods;
    private Map<String, String> maxMonthMap;
    /**
     * Final and filled through the live map that getDimMembers returns; there is no setter, so the
     * map itself is never replaced.
     */
    private final Map<String, String> dimMembers = new HashMap<>(16);
    private AnalyseColTypeGroup analyseColTypeGroup;
    /**
     * Defaults to ExecAnalyseConstant.maxShowRow, which is 10000, until setMaxQueryData changes
     * it.
     */
    private int maxQueryData = ExecAnalyseConstant.maxShowRow;

    private String[] dimensionList;
    private List<String> controlDimensions;
    private List<String> colKeyList;
    private List<SplitDimRange> splitDimRanges;
    /**
     * Final list that grows through addBalanceMember; getBalanceMemberList hands out this same
     * list, so callers can change it too.
     */
    private final List<Map<String, String>> balanceMemberList = new ArrayList<>(16);
    // 已拆分的数量
    private int curRangeCount = 0;
    // 已查询的数据行数
    private int curQueryDataCount = -1;
    /**
     * There is no setter, so showEmpty is fixed by the constructor that built the object; the Map
     * constructor leaves it false.
     */
    private boolean showEmpty = false;
    private boolean sign = false;
    private int pageIndex = 1;

    // 是否需要拆分查询
    private boolean needSplit = true;

    // 公式引用期间
    private List<String> refPeriods;
    /**
     * referAmountPeriods, refColTypes and notHasPermColTypes stay null until their first add call
     * creates them, so their getters can return null.
     */
    private Set<String> referAmountPeriods;
    private Set<AnalysePreColType> refColTypes;

    // 是否校验维度权限
    private boolean checkDimPerm = true;
    // 已校验权限的维度
    private Set<String> hasCheckedPermDims;
    private List<PermDimGroup> permDimGroups;
    private Map<String, List<AnalysePreColType>> notHasPermColTypes;

    private List<SchemeColSetting> colSettings;
    private Map<Long, List<Long>> formulaRelDataMap;

    /**
     * Starts as an empty map, but setMetricDisplay can replace it with any map, including null.
     */
    private Map<String, Integer> metricDisplay = new HashMap<>(16);

    /**
     * Leaves every other reference field null, so getters such as getRowDimKeys return null until
     * the matching setter runs.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, boolean showEmpty) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.showEmpty = showEmpty;
    }

    /**
     * Runs the three-argument constructor first, then stores the given collections by reference
     * without copying, so later changes by the caller show through here.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, Set<String> amountPeriods, Map<String, String> maxMonthMap, List<String> rowDimKeys, int pageIndex, boolean showEmpty) {
        this(modelId, datasetId, showEmpty);
        this.amountPeriods = amountPeriods;
        this.maxMonthMap = maxMonthMap;
        this.pageIndex = pageIndex;
        this.rowDimKeys = rowDimKeys;
    }

    /**
     * The source's getAmountPeriods, getMaxMonthMap and getRowDimKeys must be non-null, because
     * the HashSet, HashMap and ArrayList copy constructors throw NullPointerException on null. The
     * copies let the two objects change those collections independently.
     */
    public AnalyseQueryParameter(AnalyseQueryParameter analyseQueryParameter) {
        this(analyseQueryParameter.getModelId(), analyseQueryParameter.getDatasetId(), analyseQueryParameter.isShowEmpty());
        this.amountPeriods = new HashSet<>(analyseQueryParameter.getAmountPeriods());
        this.maxMonthMap = new HashMap<>(analyseQueryParameter.getMaxMonthMap());
        this.pageIndex = analyseQueryParameter.getPageIndex();
        this.rowDimKeys = new ArrayList<>(analyseQueryParameter.getRowDimKeys());
    }

    /**
     * Reads the keys written by toMapValues. amountPeriods, maxMonthMap, queryParam, colKeys,
     * colKeyList, analyseColTypeGroup and colSettings must each be present, since toString is
     * called on the value directly. The three ids go through ConvertUtils.toLong, and needSplit
     * passes true as the fallback to Convert.toBool.
     */
    public AnalyseQueryParameter(Map<String, Object> mapValues) {
        this.modelId = ConvertUtils.toLong(mapValues.get("modelId"));
        this.datasetId = ConvertUtils.toLong(mapValues.get("datasetId"));
        this.schemeId = ConvertUtils.toLong(mapValues.get("schemeId"));
        this.needSplit = Convert.toBool(mapValues.get("needSplit"), true);
        // The JSON is read into raw HashSet, HashMap and ArrayList classes, so element types come
        // from the JSON text rather than from the declared generic types.
        this.amountPeriods = SerializationUtils.fromJsonString(mapValues.get("amountPeriods").toString(), HashSet.class);
        this.maxMonthMap = SerializationUtils.fromJsonString(mapValues.get("maxMonthMap").toString(), HashMap.class);
        this.queryParam = SerializationUtils.fromJsonString(mapValues.get("queryParam").toString(), HashMap.class);
        this.colKeys = SerializationUtils.fromJsonString(mapValues.get("colKeys").toString(), HashMap.class);
        this.colKeyList = SerializationUtils.fromJsonString(mapValues.get("colKeyList").toString(), ArrayList.class);
        this.analyseColTypeGroup = SerializationUtils.fromJsonString(mapValues.get("analyseColTypeGroup").toString(), AnalyseColTypeGroup.class);
        // colSettings is the only field carried as Base64 of a serialized object instead of JSON,
        // matching serializeToBase64 in toMapValues.
        this.colSettings = SerializationUtils.deSerializeFromBase64(mapValues.get("colSettings").toString());
    }

    /**
     * Writes the fields that the Map constructor reads back, with the ids and needSplit as
     * strings. modelId, datasetId and schemeId must be set, because toString on a null id throws
     * NullPointerException. Fields such as rowDimKeys, pageIndex and the counters are not written.
     */
    public Map<String, Object> toMapValues() {
        Map<String, Object> mapValues = new HashMap<>(16);
        mapValues.put("modelId", this.modelId.toString());
        mapValues.put("datasetId", this.datasetId.toString());
        mapValues.put("amountPeriods", SerializationUtils.toJsonString(this.amountPeriods));
        mapValues.put("maxMonthMap", SerializationUtils.toJsonString(this.maxMonthMap));
        mapValues.put("queryParam", SerializationUtils.toJsonString(this.queryParam));
        mapValues.put("schemeId", this.schemeId.toString());
        mapValues.put("colKeys", SerializationUtils.toJsonString(this.colKeys));
        mapValues.put("colKeyList", SerializationUtils.toJsonString(this.colKeyList));
        mapValues.put("needSplit", String.valueOf(this.needSplit));
        mapValues.put("analyseColTypeGroup", SerializationUtils.toJsonString(this.analyseColTypeGroup));
        mapValues.put("colSettings", SerializationUtils.serializeToBase64(this.colSettings));
        return mapValues;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * Looks the helper up from ModelCacheContext on the first call and keeps it. A later
     * setModelId does not refresh it unless setModelCacheHelper is also called.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public String getNextPageStartRow() {
        return nextPageStartRow;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }

    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    /**
     * Built once from the cache helper for the datasetId current at that moment, then kept.
     * Changing datasetId afterwards has no effect unless setDimensionList resets the cached value,
     * for example to null.
     */
    public String[] getDimensionList() {
        if (dimensionList == null) {
            dimensionList = getModelCacheHelper().getDimensionNums(datasetId);
        }
        return dimensionList;
    }

    public void setDimensionList(String[] dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    /**
     * Adds one to curRangeCount, which starts at 0; setCurRangeCount can set it to any value.
     */
    public void increaseRangeCount() {
        this.curRangeCount++;
    }

    /**
     * Returns -1 until setCurQueryDataCount is called, since the field starts at -1 rather than 0.
     */
    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addBalanceMember(Map<String, String> balanceMember) {
        this.balanceMemberList.add(balanceMember);
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    /**
     * Splits nextPageStartRow on '!' once and caches the array, so a later setNextPageStartRow
     * does not change what this returns. For example, "a!b!c" gives [a, b, c]; "a!b!" gives [a, b]
     * because split drops trailing empty strings; a null nextPageStartRow gives null.
     */
    public String[] getNextPageStartRowMembers() {
        if (this.nextPageStartRowMembers == null && this.nextPageStartRow != null) {
            this.nextPageStartRowMembers = this.nextPageStartRow.split("!");
        }
        return this.nextPageStartRowMembers;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public Set<AnalysePreColType> getRefColTypes() {
        return refColTypes;
    }

    /**
     * Creates the set with capacity 16 on first use; adding an equal column type twice keeps only
     * one entry.
     */
    public void addRefColTypes(AnalysePreColType refColType) {
        if (this.refColTypes == null) {
            this.refColTypes = new HashSet<>(16);
        }
        this.refColTypes.add(refColType);
    }

    public Set<String> getReferAmountPeriods() {
        return referAmountPeriods;
    }

    public void addReferAmountPeriods(String referAmountPeriod) {
        if (this.referAmountPeriods == null) {
            this.referAmountPeriods = new HashSet<>(16);
        }
        this.referAmountPeriods.add(referAmountPeriod);
    }

    public boolean isCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public Set<String> getHasCheckedPermDims() {
        return hasCheckedPermDims;
    }

    public void setHasCheckedPermDims(Set<String> hasCheckedPermDims) {
        this.hasCheckedPermDims = hasCheckedPermDims;
    }

    public List<PermDimGroup> getPermDimGroups() {
        return permDimGroups;
    }

    public void setPermDimGroups(List<PermDimGroup> permDimGroups) {
        this.permDimGroups = permDimGroups;
    }

    public Map<String, List<AnalysePreColType>> getNotHasPermColTypes() {
        return notHasPermColTypes;
    }

    /**
     * Groups column types without permission by column member. The map is created on the first
     * call, and each member gets its own list, which keeps duplicates and insertion order.
     */
    public void addNotHasPermColType(String colMember, AnalysePreColType notHasPermColType) {
        if (this.notHasPermColTypes == null) {
            this.notHasPermColTypes = new HashMap<>(16);
        }
        List<AnalysePreColType> analysePreColTypes = this.notHasPermColTypes.computeIfAbsent(colMember, k -> new ArrayList<>(16));
        analysePreColTypes.add(notHasPermColType);
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    public void setColSettings(List<SchemeColSetting> colSettings) {
        this.colSettings = colSettings;
    }

    public Map<Long, List<Long>> getFormulaRelDataMap() {
        return formulaRelDataMap;
    }

    public void setFormulaRelDataMap(Map<Long, List<Long>> formulaRelDataMap) {
        this.formulaRelDataMap = formulaRelDataMap;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }
}
