/*
 * Bundles five boxed Long ids into one value that cannot change after construction, because every
 * field is final and none has a setter.
 */
package kd.epm.eb.spread.report.excel.entity;

/**
 * 报表流程查询引用实体
 */
public class RptProcessQInfo {
    private final Long tempId;

    private final Long periodId;

    private final Long versionId;

    private final Long datatypeId;

    private final Long orgViewId;


    /**
     * Any argument may be null, since the constructor stores each value without checks.
     */
    public RptProcessQInfo(final Long tempId, final Long periodId, final Long versionId, final Long datatypeId, Long orgViewId) {
        this.tempId = tempId;
        this.periodId = periodId;
        this.versionId = versionId;
        this.datatypeId = datatypeId;
        this.orgViewId = orgViewId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public Long getTempId() {
        return tempId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }
}
