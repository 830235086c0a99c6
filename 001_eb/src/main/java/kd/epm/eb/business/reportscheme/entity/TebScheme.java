/*
 * Holds one report scheme's header fields, including the model, business range and organisation
 * view ids, together with the list of its template allocation records. Every field is set through
 * a setter, and nothing is derived or checked. The allocation list starts null and is stored by
 * reference, so a scheme whose records were never loaded reads null rather than an empty list.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;
import java.util.List;

/**
 * 报表方案（eb_rptscheme）及其分配记录
 */
public class TebScheme {

    private Long id;
    private String number;
    private String name;
    /**
     * Scope kept as free text; no set of allowed values is checked here.
     */
    private String applyscope;
    /**
     * Boxed Boolean, so there are three possible states: true, false, and null when never set.
     */
    private Boolean status;
    private String description;
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;
    /**
     * Primitive int, so an unset sequence reads as 0.
     */
    private int seq;
    private Long modelId;
    private Long bizRangeId;
    private Long orgViewId;
    private List<TebTemplateAssignOrg> allocateRecords;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    /**
     * Returns the boxed value; unboxing it in a condition throws NullPointerException when status
     * was never set.
     */
    public Boolean isStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    /**
     * Returns the stored list itself, or null if setAllocateRecords was never called.
     */
    public List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    public void setAllocateRecords(List<TebTemplateAssignOrg> allocateRecords) {
        this.allocateRecords = allocateRecords;
    }
}
