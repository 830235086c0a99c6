/*
 * Submit filter for an approval bill: the model, organization, version, data type, year-period,
 * view and business-model ids, with related numbers and template ids. getKey builds a string key
 * from five of these ids only, and clone gives a shallow copy.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

public class ApproveBillSubMitDim implements Serializable, Cloneable {
    /**
     * Changing this value breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = 1111111111111111112L;
    /**
     * Held by reference: setTempIds stores the caller's set, and clone shares it with the copy.
     */
    private Set<Long> tempIds; // 模板id
    private Long modelId;
    private Long orgId;
    private Long versionId;
    private String versionNumber;
    private Long dataTypeId;
    private String dataTypeNumber;
    private Long yearPeriodId;
    private String yearPeriodNumber;
    private Long viewId;
    private Long bizModelId;
    private String orgNumber;//组织编码
    private String selectOrg;//选择组织
    private String commitType;//提交类型
    private Long auditTrailId;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Long getAuditTrailId() {
        return auditTrailId;
    }

    public void setAuditTrailId(Long auditTrailId) {
        this.auditTrailId = auditTrailId;
    }

    /**
     * Joins modelId, orgId, versionId, dataTypeId and yearPeriodId, in that order, through
     * StringUtils.join. Template ids, view, business model, numbers and the other fields are left
     * out, so two filters that differ only in those get the same key. Null ids are handed to join
     * unchanged.
     */
    public String getKey() {
        return StringUtils.join(new Long[]{modelId, orgId, versionId, dataTypeId, yearPeriodId});
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public String getYearPeriodNumber() {
        return yearPeriodNumber;
    }

    public void setYearPeriodNumber(String yearPeriodNumber) {
        this.yearPeriodNumber = yearPeriodNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public String getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }

    /**
     * Object.clone copies field values, so the copy shares the tempIds set with the original.
     * Subclasses such as ApproveBillSubMitDimEB have their own fields copied too, since
     * super.clone copies the whole object. The Cloneable declaration is what lets super.clone
     * succeed here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
