/*
 * Serializable bean holding the report list filter: six boxed ids and seven status flags. They are
 * read and written only through plain getters and setters, with no checks.
 */
package kd.epm.eb.formplugin.report.query;

import java.io.Serializable;

/**
 * 报表查询列表的筛选条件：体系、业务模型、组织视图、期间、版本、数据类型和各状态勾选。
 * 作为用户选择整体保存，下次打开时恢复。
 */
public class FilterParamPOJO implements Serializable {

    /**
     * A fixed version id keeps the serialized class identity the same while field changes stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Ids are boxed, so an unset choice stays null rather than 0.
     */
    private Long modelId;

    private Long businessId;

    private Long orgId;

    private Long periodId;

    private Long versionId;

    private Long dataTypeId;

    /**
     * Status flags are primitives and default to false on a new instance.
     */
    private boolean all;

    private boolean prepared;

    private boolean notprepared;

    private boolean readonly;

    private boolean submitted;

    private boolean checked;

    private boolean incomplete;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    /**
     * Boolean accessors here use the get prefix rather than is.
     */
    public boolean getAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean getPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean getNotprepared() {
        return notprepared;
    }

    public void setNotprepared(boolean notprepared) {
        this.notprepared = notprepared;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getIncomplete() {
        return incomplete;
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }
}
