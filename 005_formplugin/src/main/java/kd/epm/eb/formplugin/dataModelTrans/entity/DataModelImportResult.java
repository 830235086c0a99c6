/*
 * Collects the outcome of an import as it runs: counts per table, parameter rows per key and tip
 * messages. Every collection keeps insertion order, so readers see tables and messages in the
 * order they were first added. Both flags start false.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模型导入结果：各表新增、更新的行数，待执行的 sql 参数，提示信息（tipInfosMust 为必须提示的），
 * 按表、按编码分组的提示（同步日志），是否创建成功、是否有错误数据
 */
public class DataModelImportResult {

    /**
     * Get returns null for a table that has no entry, so readers must treat a missing key as a
     * count that was never recorded.
     */
    private Map<String, Integer> addMap = new LinkedHashMap<>(16);

    private Map<String, Integer> updateMap = new LinkedHashMap<>(16);

    /**
     * Each Object[] is one parameter row, and the list under a key grows as rows are added.
     */
    private Map<String, List<Object[]>> sqlValues = new LinkedHashMap<>(16);

    /**
     * As a set, it keeps only one copy of equal messages, in the order they were first added.
     */
    private Set<Object> tipInfos = new LinkedHashSet<>(16);

    private Set<Object> tipInfosMust = new LinkedHashSet<>(16);

    /**
     * Only the outer map exists at the start, so a writer must create the inner map and the list
     * for a new table or number before adding to them.
     */
    private Map<String, Map<String, List<Object>>> tipInfoMap = new LinkedHashMap<>(16);

    /**
     * Defaults to false until the import sets it.
     */
    private boolean createSuc;

    private boolean hasErrorData;

    public Map<String, Integer> getAddMap() {
        return addMap;
    }

    public void setAddMap(Map<String, Integer> addMap) {
        this.addMap = addMap;
    }

    public Map<String, Integer> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, Integer> updateMap) {
        this.updateMap = updateMap;
    }

    public Map<String, List<Object[]>> getSqlValues() {
        return sqlValues;
    }

    public void setSqlValues(Map<String, List<Object[]>> sqlValues) {
        this.sqlValues = sqlValues;
    }

    public Set<Object> getTipInfos() {
        return tipInfos;
    }

    public void setTipInfos(Set<Object> tipInfos) {
        this.tipInfos = tipInfos;
    }

    public Set<Object> getTipInfosMust() {
        return tipInfosMust;
    }

    public void setTipInfosMust(Set<Object> tipInfosMust) {
        this.tipInfosMust = tipInfosMust;
    }

    public Map<String, Map<String, List<Object>>> getTipInfoMap() {
        return tipInfoMap;
    }

    public void setTipInfoMap(Map<String, Map<String, List<Object>>> tipInfoMap) {
        this.tipInfoMap = tipInfoMap;
    }

    public boolean isCreateSuc() {
        return createSuc;
    }

    public void setCreateSuc(boolean createSuc) {
        this.createSuc = createSuc;
    }

    public boolean isHasErrorData() {
        return hasErrorData;
    }

    public void setHasErrorData(boolean hasErrorData) {
        this.hasErrorData = hasErrorData;
    }
}
