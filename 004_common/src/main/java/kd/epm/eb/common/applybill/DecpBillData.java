/*
 * Carries one bill's allocation state as plain mutable properties: bill and scheme identifiers,
 * the current and next step numbers, the handling organization, the organizations for the next
 * step, and flags for first step, split and uninitialized table data. No method validates or
 * derives anything: each getter returns the stored value and each setter replaces it. Callers
 * therefore decide which combination of fields is consistent.
 */
package kd.epm.eb.common.applybill;

import java.util.HashSet;
import java.util.Set;

/**
 * 单据分摊信息
 */
public class DecpBillData {
    /**
     * 单据编码
     */
    private String billNumber;
    /**
     * 单据Id
     */
    private Long billId;
    /**
     * 分摊方案id
     */
    private Long decpSchemeId;
    /**
     * 步骤
     */
    private String stepNumber;

    /**
     * 下步步骤
     */
    private String nextStepNumber;

    /**
     * 经办组织编码
     */
    private String orderOrgNumber;
    /**
     * 经办组织id
     */
    private Long orderOrgId;

    /**
     * 下步分摊组织id
     */
    private Set<Long> nextStepDecpOrgIds = new HashSet<>();

    public String getNextStepNumber() {
        return nextStepNumber;
    }

    public void setNextStepNumber(String nextStepNumber) {
        this.nextStepNumber = nextStepNumber;
    }

    /**
     * 第一次分摊
     */
    private boolean isFirstStep;

    /**
     * 分摊表路径
     */
    private String decpPath;

    /**
     * 表格的分摊数据尚未初始化
     */
    private boolean notInitedDecpData = false;

    /**
     * 数据区分摊的源单Id<br/>
     *     在拆分单据的时候 记录原单Id
     */
    private Long sourceBillId;

    /**
     *         存在拆分操作
     */
    private boolean splited = false;

    /**
     * 申报方案id
     */
    private Long applySchemeId;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    /**
     * Stored independently of the splited flag; nothing here keeps the two in step, so a caller
     * recording a split sets both.
     */
    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getApplySchemeId() {
        return applySchemeId;
    }

    public void setApplySchemeId(Long applySchemeId) {
        this.applySchemeId = applySchemeId;
    }




    public String getBillNumber() {
        return billNumber;
    }
    public void setBillNumber(String billNumber) { this.billNumber = billNumber; }

    public Long getBillId() {
        return billId;
    }
    public void setBillId(Long billId) { this.billId = billId; }

    public Long getDecpSchemeId() {
        return decpSchemeId;
    }
    public void setDecpSchemeId(Long decpSchemeId) {
        this.decpSchemeId = decpSchemeId;
    }

    public String getStepNumber() {
        return stepNumber;
    }
    public void setStepNumber(String stepNumber) {
        this.stepNumber = stepNumber;
    }

    public boolean isFirstStep() {
        return isFirstStep;
    }
    /**
     * With the getter named isFirstStep and this setter named setFirstStep, bean-based tools see
     * the property as firstStep, not isFirstStep.
     */
    public void setFirstStep(boolean firstStep) {
        isFirstStep = firstStep;
    }

    public String getOrderOrgNumber() {
        return orderOrgNumber;
    }
    public void setOrderOrgNumber(String orderOrgNumber) {
        this.orderOrgNumber = orderOrgNumber;
    }

    public String getDecpPath() {
        return decpPath;
    }
    public void setDecpPath(String decpPath) {
        this.decpPath = decpPath;
    }

    public boolean isNotInitedDecpData() {
        return notInitedDecpData;
    }
    /**
     * Defaults to false, so the table data counts as initialized until a caller marks it
     * otherwise.
     */
    public void setNotInitedDecpData(boolean notInitedDecpData) {
        this.notInitedDecpData = notInitedDecpData;
    }

    public Long getOrderOrgId() {
        return orderOrgId;
    }
    public void setOrderOrgId(Long orderOrgId) {
        this.orderOrgId = orderOrgId;
    }

    public boolean isSplited() {
        return splited;
    }
    public void setSplited(boolean splited) {
        this.splited = splited;
    }

    /**
     * Returns the live set, not a copy, so ids a caller adds here change this object's state; it
     * starts as an empty HashSet and is non-null unless null is passed to the setter.
     */
    public Set<Long> getNextStepDecpOrgIds() {
        return nextStepDecpOrgIds;
    }
    /**
     * Replaces the set reference outright; passing null makes getNextStepDecpOrgIds return null
     * afterwards.
     */
    public void setNextStepDecpOrgIds(Set<Long> nextStepDecpOrgIds) {
        this.nextStepDecpOrgIds = nextStepDecpOrgIds;
    }

}
