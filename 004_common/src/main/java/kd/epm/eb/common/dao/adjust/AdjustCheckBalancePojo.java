/*
 * Carries one row of an adjustment balance check as a plain mutable bean: callers fill it through
 * its setters and read it back through the matching getters, and no method derives or validates
 * anything. Every field is a reference type, so any value never set stays null, including the
 * BigDecimal amounts and the Boolean flag. Names and numbers sit side by side for the
 * organization, account, custom dimensions, metric and period, so a row carries both display text
 * and the numbers to match it by.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;

public class AdjustCheckBalancePojo {

    private String bizNumber;
    private String entityName;
    // 组织number
    private String entityNumber;
    /**
     * 组织排序值
     */
    private Integer entitySeq;
    private String accountName;
    // 科目number
    private String accountNumber;
    private String customDimsName;
    // 自定义维度成员longnumber
    private String customDimsLongNumber;
    private String metricName;
    // 指标编号
    private String metricNumber;
    private String controlType;
    private String groupName;
    /**
     * Kept as free text rather than a boolean, so its meaning rests on the values callers write;
     * the class imposes no set of allowed values.
     */
    private String beyondFlag;
    private String period;
    /**
     * The period name and periodNumber are set separately, and setting one never fills the other.
     */
    private String periodNumber;
    /**
     * The four amounts are independent fields: the balance is stored as supplied and is never
     * computed here from budget, occupation or execute, so a caller that changes one amount must
     * set the balance itself.
     */
    private BigDecimal adjustCheckBudget;
    private BigDecimal adjustCheckOccupation;
    private BigDecimal execute;
    private BigDecimal adjustCheckBalance;
    /**
     * Boxed Boolean, so an unset value is null, which is neither true nor false; using it directly
     * in an if statement unboxes it and throws NullPointerException when unset.
     */
    private Boolean ebByModel;

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCustomDimsName() {
        return customDimsName;
    }

    public void setCustomDimsName(String customDimsName) {
        this.customDimsName = customDimsName;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getBeyondFlag() {
        return beyondFlag;
    }

    public void setBeyondFlag(String beyondFlag) {
        this.beyondFlag = beyondFlag;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public BigDecimal getAdjustCheckBudget() {
        return adjustCheckBudget;
    }

    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.adjustCheckBudget = adjustCheckBudget;
    }

    public BigDecimal getAdjustCheckOccupation() {
        return adjustCheckOccupation;
    }

    public void setAdjustCheckOccupation(BigDecimal adjustCheckOccupation) {
        this.adjustCheckOccupation = adjustCheckOccupation;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getAdjustCheckBalance() {
        return adjustCheckBalance;
    }

    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        this.adjustCheckBalance = adjustCheckBalance;
    }

    public Boolean getEbByModel() {
        return ebByModel;
    }

    public void setEbByModel(Boolean ebByModel) {
        this.ebByModel = ebByModel;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCustomDimsLongNumber() {
        return customDimsLongNumber;
    }

    public void setCustomDimsLongNumber(String customDimsLongNumber) {
        this.customDimsLongNumber = customDimsLongNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Integer getEntitySeq() {
        return entitySeq;
    }

    public void setEntitySeq(Integer entitySeq) {
        this.entitySeq = entitySeq;
    }
}
