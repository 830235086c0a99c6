/*
 * Serializable value object describing one offset rule. Most references are held both as an id and
 * as a member number, and accounts as cached AccountMember objects. The only logic derives the
 * lists of account numbers, tells whether both metrics are set, and builds a readable toString.
 * OffsetHelper.validateRule reads the orgs, audit trail, currency, metrics, account lists and
 * difference handling fields.
 */
package kd.epm.eb.business.combinoffset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.enums.VarhandleEnum;

/**
 * 抵销规则：合并范围、审计线索、币别、度量、辅助维度、差异处理及发送方、接收方科目
 */
public class OffsetRule implements java.io.Serializable {

    private Long id;
    private Long modelID;
    private String number;
    private String name;
    private String description;
    private Long catalogID;
    private String offsetCatalog;
    private Long busmodelID;
    /**
     * Starts empty, but the setter accepts null, which validateRule treats the same as empty.
     */
    private List<String> orgs = new ArrayList<>(16);
    private Long audittrailID;
    private String audittrail;
    private Long destaudittrailID;
    private String destaudittrail;
    private Long currencyID;
    private String currency;
    private Long metricID;
    private String metric;
    private Long metricqtyID;
    private String metricqty;
    /**
     * No initializer, so this is null until set; toString prints it as "null".
     */
    private List<String> assistdims;
    /**
     * A null mode makes validateRule reject the rule.
     */
    private VarhandleEnum varhandle;
    private Long varhandleAccountID;
    private String varhandleAccountNumber;
    /**
     * validateRule checks this object, not varhandleAccountID or varhandleAccountNumber, when the
     * mode requires a specific account.
     */
    private AccountMember varhandleAccount;
    /**
     * Both account lists start empty and must be non-empty for validateRule to pass; setters may
     * replace them with null.
     */
    private List<AccountMember> senderAccounts = new ArrayList<>(16);
    private List<AccountMember> recvAccounts = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCatalogID() {
        return catalogID;
    }

    public void setCatalogID(Long catalogID) {
        this.catalogID = catalogID;
    }

    public String getOffsetCatalog() {
        return offsetCatalog;
    }

    public void setOffsetCatalog(String offsetCatalog) {
        this.offsetCatalog = offsetCatalog;
    }

    public Long getBusmodelID() {
        return busmodelID;
    }

    public void setBusmodelID(Long busmodelID) {
        this.busmodelID = busmodelID;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public Long getAudittrailID() {
        return audittrailID;
    }

    public void setAudittrailID(Long audittrailID) {
        this.audittrailID = audittrailID;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public Long getDestaudittrailID() {
        return destaudittrailID;
    }

    public void setDestaudittrailID(Long destaudittrailID) {
        this.destaudittrailID = destaudittrailID;
    }

    public String getDestaudittrail() {
        return destaudittrail;
    }

    public void setDestaudittrail(String destaudittrail) {
        this.destaudittrail = destaudittrail;
    }

    public Long getCurrencyID() {
        return currencyID;
    }

    public void setCurrencyID(Long currencyID) {
        this.currencyID = currencyID;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getMetricID() {
        return metricID;
    }

    public void setMetricID(Long metricID) {
        this.metricID = metricID;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public Long getMetricqtyID() {
        return metricqtyID;
    }

    public void setMetricqtyID(Long metricqtyID) {
        this.metricqtyID = metricqtyID;
    }

    public String getMetricqty() {
        return metricqty;
    }

    public void setMetricqty(String metricqty) {
        this.metricqty = metricqty;
    }

    public List<String> getAssistdims() {
        return assistdims;
    }

    public void setAssistdims(List<String> assistdims) {
        this.assistdims = assistdims;
    }

    public VarhandleEnum getVarhandle() {
        return varhandle;
    }

    public void setVarhandle(VarhandleEnum varhandle) {
        this.varhandle = varhandle;
    }

    public Long getVarhandleAccountID() {
        return varhandleAccountID;
    }

    public void setVarhandleAccountID(Long varhandleAccountID) {
        this.varhandleAccountID = varhandleAccountID;
    }

    public String getVarhandleAccountNumber() {
        return varhandleAccountNumber;
    }

    public void setVarhandleAccountNumber(String varhandleAccountNumber) {
        this.varhandleAccountNumber = varhandleAccountNumber;
    }

    public AccountMember getVarhandleAccount() {
        return varhandleAccount;
    }

    public void setVarhandleAccount(AccountMember varhandleAccount) {
        this.varhandleAccount = varhandleAccount;
    }

    public List<AccountMember> getSenderAccounts() {
        return senderAccounts;
    }

    public void setSenderAccounts(List<AccountMember> senderAccounts) {
        this.senderAccounts = senderAccounts;
    }

    public List<AccountMember> getRecvAccounts() {
        return recvAccounts;
    }

    public void setRecvAccounts(List<AccountMember> recvAccounts) {
        this.recvAccounts = recvAccounts;
    }

    /**
     * 发送方科目编码
     */
    public List<String> getSenderAccountNumbers() {
        // A null list gives a new empty list; otherwise numbers come out in list order, and every
        // element must be non-null, since getNumber is called on each.
        return senderAccounts == null ? new ArrayList<>(0)
                : senderAccounts.stream().map(AccountMember::getNumber).collect(Collectors.toList());
    }

    /**
     * 接收方科目编码
     */
    public List<String> getRecvAccountNumbers() {
        // Same null handling and ordering as the sender list.
        return recvAccounts == null ? new ArrayList<>(0)
                : recvAccounts.stream().map(AccountMember::getNumber).collect(Collectors.toList());
    }

    /**
     * 是否同时抵销金额和数量
     */
    public boolean isMultiMetrics() {
        // True only when both metrics are non-empty. For example, metric "M1" with metricqty ""
        // gives false; a string of spaces counts as set here.
        return metric != null && !metric.isEmpty() && metricqty != null && !metricqty.isEmpty();
    }

    @Override
    public String toString() {
        // Prints account numbers rather than AccountMember objects and leaves out ids, model,
        // catalog, business model and description.
        return "OffsetRule{id=" + id + ", number=" + number + ", name=" + name + ", orgs=" + orgs
                + ", audittrail=" + audittrail + ", destaudittrail=" + destaudittrail + ", currency=" + currency
                + ", metric=" + metric + ", metricqty=" + metricqty + ", assistdims=" + assistdims
                + ", varhandle=" + varhandle + ", senderAccounts=" + getSenderAccountNumbers()
                + ", recvAccounts=" + getRecvAccountNumbers() + "}";
    }
}
