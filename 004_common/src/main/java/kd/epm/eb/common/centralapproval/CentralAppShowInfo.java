/*
 * Carries the display data of one bill in central approval as a serializable bean: bill numbers
 * and ids, template, entity and account id ranges, status text, approval chain and approval info,
 * and sets of current plans, scheme ids and mutually exclusive accounts and entities. It has no
 * logic: each getter returns the stored reference and each setter replaces it, so callers share
 * and may change the same collections. Five collection fields start as null while the rest start
 * as empty collections, so readers of the first group must check for null until a setter has run.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description 集中审批单据信息
 */
public class CentralAppShowInfo implements Serializable {

    /**
     * Leaves every field at its declared default, so reportBillNos, refedBillNos, templates,
     * entitySet and accountSet stay null while appDimMemLevel, curPlans, curCentralScheme,
     * mutexAccount and mutexEntity begin empty.
     */
    public CentralAppShowInfo() {
    }

    /**
     * Fixed stream version id; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 7440216849295186898L;
    /**
     * 关联表单id
     */
    private Set<String> reportBillNos;

    /**
     * 引用方单据编码
     */
    private Set<String> refedBillNos;

    /**
     * 使用模板
     */
    private Set<Long> templates;

    /**
     * 录入实体范围
     */
    private Set<Long> entitySet;

    /**
     * 录入科目范围
     */
    private Set<Long> accountSet;

    /**
     * 集中审批单编号
     */
    private String centralBillNo;

    /**
     * 申请单编号
     */
    private String billNo;

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 申请单id
     */
    private Long applyBillId;

    /**
     * 单据显示状态
     */
    private String billShowStatus;

    /**
     * 审批链
     */
    private CentralAppChain centralAppChain;

    /**
     * 单据状态
     */
    private String status;

    /**
     * 审批信息
     */
    private CentralAppBillApproveInfo approveInfo;

    /**
     * 编码和最小层级最为相关信息
     */
    private Map<String, Set<Long>> appDimMemLevel = new HashMap(16);

    /**
     * 业务模型
     */
    private Long bizModel;

    /**
     * 当前可选方案
     */
    private Set<String> curPlans = new HashSet(16);

    /**
     * 获取当前可选集团范围
     */
    private Set<Long> curCentralScheme = new HashSet(16);

    /**
     * 互斥科目
     */
    private Set<Long> mutexAccount = new HashSet(16);

    /**
     * 互斥实体
     */
    private Set<Long> mutexEntity = new HashSet(16);

    /**
     * Returns null until setReportBillNos is called, unlike the sets that start with an empty
     * value.
     */
    public Set<String> getReportBillNos() {
        return reportBillNos;
    }

    public void setReportBillNos(Set<String> reportBillNos) {
        this.reportBillNos = reportBillNos;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(Set<Long> entitySet) {
        this.entitySet = entitySet;
    }

    public Set<Long> getAccountSet() {
        return accountSet;
    }

    public void setAccountSet(Set<Long> accountSet) {
        this.accountSet = accountSet;
    }

    public String getCentralBillNo() {
        return centralBillNo;
    }

    public void setCentralBillNo(String centralBillNo) {
        this.centralBillNo = centralBillNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillShowStatus() {
        return billShowStatus;
    }

    public void setBillShowStatus(String billShowStatus) {
        this.billShowStatus = billShowStatus;
    }

    public CentralAppChain getCentralAppChain() {
        return centralAppChain;
    }

    public void setCentralAppChain(CentralAppChain centralAppChain) {
        this.centralAppChain = centralAppChain;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public CentralAppBillApproveInfo getApproveInfo() {
        return approveInfo;
    }

    public void setApproveInfo(CentralAppBillApproveInfo approveInfo) {
        this.approveInfo = approveInfo;
    }

    /**
     * billId and applyBillId are independent fields; setting one does not fill the other, and both
     * stay null until set.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * Returns the live map, so entries put into the result are stored in this object.
     */
    public Map<String, Set<Long>> getAppDimMemLevel() {
        return appDimMemLevel;
    }

    /**
     * Replaces the initial empty map with the given reference; passing null leaves later
     * getAppDimMemLevel callers with null instead of an empty map.
     */
    public void setAppDimMemLevel(Map<String, Set<Long>> appDimMemLevel) {
        this.appDimMemLevel = appDimMemLevel;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public Set<String> getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(Set<String> curPlans) {
        this.curPlans = curPlans;
    }

    public Set<Long> getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(Set<Long> curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public Set<String> getRefedBillNos() {
        return refedBillNos;
    }

    public void setRefedBillNos(Set<String> refedBillNos) {
        this.refedBillNos = refedBillNos;
    }

    /**
     * Returns the same set instance that setMutexAccount stored, or the initial empty set, so
     * adding ids through it edits this object directly.
     */
    public Set<Long> getMutexAccount() {
        return mutexAccount;
    }

    public void setMutexAccount(Set<Long> mutexAccount) {
        this.mutexAccount = mutexAccount;
    }

    public Set<Long> getMutexEntity() {
        return mutexEntity;
    }

    public void setMutexEntity(Set<Long> mutexEntity) {
        this.mutexEntity = mutexEntity;
    }

    public Long getApplyBillId() {
        return applyBillId;
    }

    public void setApplyBillId(Long applyBillId) {
        this.applyBillId = applyBillId;
    }
}
