/*
 * Collects the inputs for updating row unit values into one mutable bean. It shares several fields
 * with FillRowValueParameter and adds rowControlKeys, but sets no defaults: every reference field
 * starts null and unit starts at 0. Setters keep the passed references and getters return them
 * unchanged, so lists and maps changed through either side are visible to both.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;

public class UpdateRowUnitParameter {
    /**
     * Null until set; any code calling getModelCacheHelper on a fresh instance receives null.
     */
    private IModelCacheHelper modelCacheHelper;
    private List<String> insertEntryKeys;
    private Map<String, Object[]> analyseDataMap;
    private Map<String, List<String>> queryParam;
    private List<String> colKeyList;
    private Map<String, String> colKeys;
    /**
     * List of row keys held by reference, with no counterpart in FillRowValueParameter.
     */
    private List<String> rowControlKeys;

    /**
     * Primitive int, so an unset unit reads as 0 instead of null.
     */
    private int unit;
    /**
     * Keyed by Long, while SchemeColSetting equality uses only its number, which does not involve
     * this key.
     */
    private Map<Long, SchemeColSetting> colSettingMap;
    private Map<String, Integer> metricDisplay;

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

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public List<String> getRowControlKeys() {
        return rowControlKeys;
    }

    public void setRowControlKeys(List<String> rowControlKeys) {
        this.rowControlKeys = rowControlKeys;
    }
}
