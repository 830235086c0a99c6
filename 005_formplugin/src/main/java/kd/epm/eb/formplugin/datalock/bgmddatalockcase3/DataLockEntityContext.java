/*
 * Holds one data-lock page's state as a mutable bean whose setters return this, so calls can be
 * chained. The plugin keeps one instance in the page cache. Each event reads it with
 * CacheUtils.get and changes it, and only changes put back with CacheUtils.put reach later events.
 * Every field starts null and nothing here creates the lists or sets, so callers must build them
 * before adding to them.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;

/**
 * There is only the implicit no-argument constructor, and the plugin caches an empty instance when
 * the page is created, so any getter may return null until its setter has run.
 */
public class DataLockEntityContext {

    // 模型id 
    private Long modelIdLong;

    // 业务模型id，可能为null 
    private Long businessModelIdLong;

    // 当前方案 数据锁定方案用到的参数
    // 数据锁定方案id 
    private Long dataLockCaseIdLong;

    // 组织视图id 
    private Long entityViewIdLong;

    // 当前方案 实体树相关参数
    // 期间列信息 
    private List<ColumnPojo> periodColumnPojoList;

    // 期间列编码到期间列字段名的映射 
    private Map<String, String> periodNumberToColumnMap;

    // 期间列字段名到期间列编码的映射 
    private Map<String, String> periodColumnToNumberMap;

    // 修改时用到的参数
    // 新增数据锁定相关边 
    private List<EdgePojo> addEdgePojoList;

    // 删除数据锁定相关边 
    private List<EdgePojo> removeEdgePojoList;

    // 页面关联值是否变更 
    private Boolean dataChangedBoolean;

    // 期间id 
    private Set<Long> periodIdLongSet;

    // 版本id 
    private Set<Long> versionIdLongSet;

    // 数据类型id 
    private Set<Long> datatypeIdLongSet;

    // 审计id 
    private Set<Long> audittrailIdLongSet;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public DataLockEntityContext setModelIdLong(final Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public DataLockEntityContext setBusinessModelIdLong(final Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public Long getDataLockCaseIdLong() {
        return dataLockCaseIdLong;
    }

    public DataLockEntityContext setDataLockCaseIdLong(final Long dataLockCaseIdLong) {
        this.dataLockCaseIdLong = dataLockCaseIdLong;
        return this;
    }

    public Long getEntityViewIdLong() {
        return entityViewIdLong;
    }

    public DataLockEntityContext setEntityViewIdLong(final Long entityViewIdLong) {
        this.entityViewIdLong = entityViewIdLong;
        return this;
    }

    public List<ColumnPojo> getPeriodColumnPojoList() {
        return periodColumnPojoList;
    }

    public DataLockEntityContext setPeriodColumnPojoList(final List<ColumnPojo> periodColumnPojoList) {
        this.periodColumnPojoList = periodColumnPojoList;
        return this;
    }

    /**
     * Nothing here checks that the two period maps are inverses of each other. The tree-expand
     * handler passes this number-to-column map to LazyTreeHandler, while the hyperlink handler
     * resolves a column to its period number through periodColumnPojoList instead.
     */
    public Map<String, String> getPeriodNumberToColumnMap() {
        return periodNumberToColumnMap;
    }

    public DataLockEntityContext setPeriodNumberToColumnMap(Map<String, String> periodNumberToColumnMap) {
        this.periodNumberToColumnMap = periodNumberToColumnMap;
        return this;
    }

    public Map<String, String> getPeriodColumnToNumberMap() {
        return periodColumnToNumberMap;
    }

    public DataLockEntityContext setPeriodColumnToNumberMap(Map<String, String> periodColumnToNumberMap) {
        this.periodColumnToNumberMap = periodColumnToNumberMap;
        return this;
    }

    /**
     * Returns the stored list itself, and the hyperlink handler appends edges to it in place. The
     * context is then put back into the page cache so the appended edge reaches later events.
     */
    public List<EdgePojo> getAddEdgePojoList() {
        return addEdgePojoList;
    }

    public DataLockEntityContext setAddEdgePojoList(final List<EdgePojo> addEdgePojoList) {
        this.addEdgePojoList = addEdgePojoList;
        return this;
    }

    public List<EdgePojo> getRemoveEdgePojoList() {
        return removeEdgePojoList;
    }

    public DataLockEntityContext setRemoveEdgePojoList(final List<EdgePojo> removeEdgePojoList) {
        this.removeEdgePojoList = removeEdgePojoList;
        return this;
    }

    /**
     * Holds three states: the plugin sets true after a lock or unlock click and resets it to null
     * after a successful save, so a reader has to handle null as well as true and false.
     */
    public Boolean getDataChangedBoolean() {
        return dataChangedBoolean;
    }

    public DataLockEntityContext setDataChangedBoolean(final Boolean dataChangedBoolean) {
        this.dataChangedBoolean = dataChangedBoolean;
        return this;
    }

    public Set<Long> getPeriodIdLongSet() {
        return periodIdLongSet;
    }

    /**
     * Stores the given set by reference, so later changes the caller makes to that set show
     * through this context.
     */
    public DataLockEntityContext setPeriodIdLongSet(final Set<Long> periodIdLongSet) {
        this.periodIdLongSet = periodIdLongSet;
        return this;
    }

    public Set<Long> getVersionIdLongSet() {
        return versionIdLongSet;
    }

    public DataLockEntityContext setVersionIdLongSet(final Set<Long> versionIdLongSet) {
        this.versionIdLongSet = versionIdLongSet;
        return this;
    }

    public Set<Long> getDatatypeIdLongSet() {
        return datatypeIdLongSet;
    }

    public DataLockEntityContext setDatatypeIdLongSet(final Set<Long> datatypeIdLongSet) {
        this.datatypeIdLongSet = datatypeIdLongSet;
        return this;
    }

    public Set<Long> getAudittrailIdLongSet() {
        return audittrailIdLongSet;
    }

    public DataLockEntityContext setAudittrailIdLongSet(final Set<Long> audittrailIdLongSet) {
        this.audittrailIdLongSet = audittrailIdLongSet;
        return this;
    }
}
