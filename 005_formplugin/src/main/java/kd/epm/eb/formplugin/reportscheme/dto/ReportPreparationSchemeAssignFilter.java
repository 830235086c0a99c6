/*
 * Bundles the five ids that identify the current scheme assignment into one serializable value.
 * Each field is a nullable Long, so callers must check for null before unboxing one.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;

/**
 * 报表编制页面当前的方案分配：分配记录、填报方案、期间、数据类型、版本
 */
public class ReportPreparationSchemeAssignFilter implements Serializable {

    /**
     * Fixed serialization version, as in this package's other cached DTOs.
     */
    private static final long serialVersionUID = 1L;

    private Long schemeAssignId;

    private Long schemeId;

    private Long periodId;

    private Long dataTypeId;

    private Long versionId;

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    /**
     * Leaves all five ids null; the setters fill them in afterwards.
     */
    public ReportPreparationSchemeAssignFilter() {
    }

    /**
     * Sets all five ids at once. Every argument has the same Long type, so swapping two of them
     * still compiles and goes unnoticed.
     */
    public ReportPreparationSchemeAssignFilter(Long schemeAssignId, Long schemeId, Long periodId, Long dataTypeId, Long versionId) {
        this.schemeAssignId = schemeAssignId;
        this.schemeId = schemeId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

}
