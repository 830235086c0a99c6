/*
 * Holds one audit-trail row of a column config: ApplyTemplateColCfgEntity copies the member id,
 * number and use into the "audittrail", "audittrailnum" and "audittrailuse" entry fields and reads
 * them back. Those conversions never read or set entryId.
 */
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateAtCfgEntity {

    /**
     * 主键
     */
    private Long entryId;

    /**
     * 审计追踪id
     */
    private Long auditTrailMemId;
    /**
     * 审计追踪编码
     */
    private String auditTrailMemNum;

    /**
     * 追踪类型
     */
    private String auditTrailUse;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getAuditTrailMemId() {
        return auditTrailMemId;
    }

    public void setAuditTrailMemId(Long auditTrailMemId) {
        this.auditTrailMemId = auditTrailMemId;
    }

    public String getAuditTrailMemNum() {
        return auditTrailMemNum;
    }

    public void setAuditTrailMemNum(String auditTrailMemNum) {
        this.auditTrailMemNum = auditTrailMemNum;
    }

    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }
}
