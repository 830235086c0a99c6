/*
 * Holds one data point compared between a final value and an adjusted value, keyed by period,
 * organization, account, metric and the other dimension numbers, together with the row positions
 * where it sits. Callers create it either empty or through the six-argument constructor and fill
 * the rest through setters; getters hand back exactly what was stored, except getSubmitValue,
 * which replaces a null with zero. It is Serializable, so every field it carries must be
 * serializable when an instance is written out, including the Map implementations passed to the
 * two map setters.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class CompareDataPojo implements Serializable {

    /**
     * Fixed id for Java serialization; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 6056853861548923665L;
    /**
     * preiod and preiodName are distinct fields: the six-argument constructor sets only
     * preiodName, leaving preiod null until setPreiod is called.
     */
    private String preiod;
    private String preiodName;
    private BigDecimal finaldata;
    private BigDecimal adjustdata;
    private BigDecimal submitValue;
    private String orgnumber;
    private String billNumber;
    /**
     * Stored by reference: the setter keeps the caller's map and the getter returns that same map,
     * so changes made through either side show up in both.
     */
    private Map<String, String> customdimMap; // 自定义维度
    /**
     * Primitive int, so it reads 0 after the no-argument constructor, which cannot be told apart
     * from a row explicitly set to 0.
     */
    private int row;
    private String accountNumber;
    private String versionNumber;//版本
    private String yearNumber;//年份
    private String currencyNumber;//币别
    private String changetypeNumber; //变动类型
    private String scenarioNumber; //情景
    private String datatypeNumber; //数据类型
    /**
     * These three fields start with a capital letter; their setters assign without this because
     * the parameter name differs in case, so renaming a parameter to match the field exactly would
     * turn the assignment into a self-assignment that leaves the field unchanged.
     */
    private String InternalCompanyNumber; //内部公司
    private String AuditTrailNumber; //审计追踪维度
    private String Process;//过程
    private String metricNumber;//指标编号

    //自定义维度成员
    private Map<String, String> customdimMemberMap;
    private Long model;
    private Long bizmodel;
    //有无小计行时,调整数据，最终数据的的数据行 的索引值。
    private int rowIndex;
    //调整数据的报表合计状态
    private Boolean adjustTotalFlag = true;

    /**
     * Sets only these six fields; submitValue, the other dimension numbers, the maps and the model
     * ids stay null, rowIndex stays 0 and adjustTotalFlag stays true.
     */
    public CompareDataPojo(String preiodName, BigDecimal finaldata, BigDecimal adjustdata, String orgnumber, String accountNumber, int row) {
        this.preiodName = preiodName;
        this.finaldata = finaldata;
        this.adjustdata = adjustdata;
        this.orgnumber = orgnumber;
        this.accountNumber = accountNumber;
        this.row = row;
    }

    public CompareDataPojo() {
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public BigDecimal getFinaldata() {
        return finaldata;
    }

    public void setFinaldata(BigDecimal finaldata) {
        this.finaldata = finaldata;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getPreiodName() {
        return preiodName;
    }

    public void setPreiodName(String preiodName) {
        this.preiodName = preiodName;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public void setAdjustdata(BigDecimal adjustdata) {
        this.adjustdata = adjustdata;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    /**
     * Lazily defaults the amount: when nothing or null was set, the field itself is overwritten
     * with BigDecimal.ZERO and returned, so after this call the object holds zero rather than
     * null. For example, new CompareDataPojo() followed by getSubmitValue() returns 0 and leaves
     * submitValue equal to 0.
     */
    public BigDecimal getSubmitValue() {
        if (this.submitValue == null) {
            this.submitValue = BigDecimal.ZERO;
        }
        return submitValue;
    }

    public Map<String, String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }


    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getScenarioNumber() {
        return scenarioNumber;
    }

    public void setScenarioNumber(String scenarioNumber) {
        this.scenarioNumber = scenarioNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getInternalCompanyNumber() {
        return InternalCompanyNumber;
    }

    public void setInternalCompanyNumber(String internalCompanyNumber) {
        InternalCompanyNumber = internalCompanyNumber;
    }

    public String getAuditTrailNumber() {
        return AuditTrailNumber;
    }

    public void setAuditTrailNumber(String auditTrailNumber) {
        AuditTrailNumber = auditTrailNumber;
    }

    public String getProcess() {
        return Process;
    }

    public void setProcess(String process) {
        Process = process;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(Long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Boolean getAdjustTotalFlag() {
        return adjustTotalFlag;
    }

    public void setAdjustTotalFlag(Boolean adjustTotalFlag) {
        this.adjustTotalFlag = adjustTotalFlag;
    }

}
