/*
 * Record of one template allocation to an organisation under a scheme, fixed at construction.
 * There are no setters, and every field is read through a getter. Each of the two constructors
 * fills either the report template id or the apply template id and leaves the other null. Nothing
 * ties templateType to the constructor that was used, so the caller must pass the matching type.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;

/**
 * 报表方案的模板分配记录（eb_templateorg）：模板类型 "0" 为报表模板，"1" 为申报模板
 */
public class TebTemplateAssignOrg {

    private Long id;
    /**
     * Set only by the report template constructor; null for apply template records.
     */
    private Long templateId;
    /**
     * Set only by the apply template constructor; null for report template records.
     */
    private Long applyTemplateID;
    private Long orgId;
    private String orgRange;
    private Long allocatorId;
    private Date allocateTime;
    private Long schemeId;
    /**
     * Primitive int, always supplied by both constructors.
     */
    private int seq;
    private String templateType;

    /**
     * 报表模板的分配记录
     */
    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long allocatorId,
                                Date allocateTime, Long schemeId, int seq, String templateType) {
        this.id = id;
        this.templateId = templateId;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templateType = templateType;
    }

    /**
     * 申报模板的分配记录
     */
    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long allocatorId, Date allocateTime,
                                Long schemeId, int seq, Long applyTemplateID, String templateType) {
        // Arguments come in a different order from the report constructor, with applyTemplateID
        // near the end after seq. The third parameter is a String here and a Long there, which is
        // what separates the two overloads.
        this.id = id;
        this.applyTemplateID = applyTemplateID;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getApplyTemplateID() {
        return applyTemplateID;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgRange() {
        return orgRange;
    }

    public Long getAllocatorId() {
        return allocatorId;
    }

    public Date getAllocateTime() {
        return allocateTime;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public String getTemplateType() {
        return templateType;
    }
}
