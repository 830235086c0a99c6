/*
 * Holds one control record of a bill and can also serve as a collected row. The amount setters
 * accept any object and convert it to BigDecimal, while addOccupy and addExecute add into a
 * running total that tolerates null. getGroupKey decides which records share a row. clone gives a
 * copy without details, and addDetailRecord builds the detail list on first use.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One control record of a bill shown in the related records of an execution analysis: the
 * bill, its members and its occupation, execution and write-off amounts. Records of the same bill
 * operation on the same period and currency can be collected into one row; the row then keeps the
 * records it collected as its details.
 */
public class BizRowDataEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String orgunit;

    private String account;

    private String period;

    private String currency;

    private String entityNumber;

    private String billTypeName;

    private String bizId;

    private String changeTypeMemNumber;

    private String biznumber;

    /**
     * Values shown for the bill, kept as the array the caller passes in.
     */
    private String[] billShowFiledValue;

    private Long userId;

    private String userName;

    private Date createtime;

    private String memberKey;

    private String operation;

    private boolean diffPeriod;

    private BigDecimal nwriteoff;

    private BigDecimal nwriteexecute;

    private BigDecimal occupy;

    private BigDecimal nleftoccupy;

    private BigDecimal execute;

    private String relBillNumber;

    private boolean collect;

    /**
     * Null until the first addDetailRecord call.
     */
    private List<BizRowDataEntity> detailRecord;

    public String getOrgunit() {
        return orgunit;
    }

    public String getAccount() {
        return account;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntitynumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getChangeTypeMemNumber() {
        return changeTypeMemNumber;
    }

    public void setChangeTypeMemNumber(String changeTypeMemNumber) {
        this.changeTypeMemNumber = changeTypeMemNumber;
    }

    public String getBiznumber() {
        return biznumber;
    }

    public void setBiznumber(String biznumber) {
        this.biznumber = biznumber;
    }

    public String[] getBillShowFiledValue() {
        return billShowFiledValue;
    }

    public void setBillShowFiledValue(String[] billShowFiledValue) {
        this.billShowFiledValue = billShowFiledValue;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isDiffPeriod() {
        return diffPeriod;
    }

    public void setDiffPeriod(boolean diffPeriod) {
        this.diffPeriod = diffPeriod;
    }

    public BigDecimal getNwriteoff() {
        return nwriteoff;
    }

    public BigDecimal getNwriteexecute() {
        return nwriteexecute;
    }

    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getNleftoccupy() {
        return nleftoccupy;
    }

    public void setNleftoccupy(BigDecimal nleftoccupy) {
        this.nleftoccupy = nleftoccupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public String getRelBillNumber() {
        return relBillNumber;
    }

    public void setRelBillNumber(String relBillNumber) {
        this.relBillNumber = relBillNumber;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    /**
     * Any object is stored as its toString text, and null stays null; a Long 1001, for example, is
     * stored as "1001".
     */
    public void setOrgunit(Object orgunit) {
        this.orgunit = orgunit == null ? null : orgunit.toString();
    }

    public void setAccount(Object account) {
        this.account = account == null ? null : account.toString();
    }

    /**
     * Converted through toDecimal, so a BigDecimal is kept as is and any other value is parsed
     * from its text.
     */
    public void setNwriteoff(Object nwriteoff) {
        this.nwriteoff = toDecimal(nwriteoff);
    }

    public void setNwriteexecute(Object nwriteexecute) {
        this.nwriteexecute = toDecimal(nwriteexecute);
    }

    /**
     * Adds to the current total: starting from null, adding 5 gives 5 and then adding 3 gives 8; a
     * null argument leaves the total unchanged.
     */
    public void addOccupy(Object occupy) {
        this.occupy = add(this.occupy, toDecimal(occupy));
    }

    public void addExecute(Object execute) {
        this.execute = add(this.execute, toDecimal(execute));
    }

    /**
     * Records with the same key can be collected into one row: the same bill and operation on
     * the same period and currency.
     */
    public String getGroupKey() {
        // Null parts become the text "null" through String.valueOf. Entity E1, bill 88, number
        // B-1, period P, currency C1 and operation save give "E1|88|B-1|P|C1|save". Amounts, user
        // and the other fields do not affect the key.
        return String.join("|", String.valueOf(entityNumber), String.valueOf(bizId), String.valueOf(biznumber),
                String.valueOf(period), String.valueOf(currency), String.valueOf(operation));
    }

    public List<BizRowDataEntity> getDetailRecord() {
        return detailRecord;
    }

    public void addDetailRecord(BizRowDataEntity bizRowDataEntity) {
        // The list is created lazily with room for 8 entries, so a record never given details
        // keeps a null list.
        if (detailRecord == null) {
            detailRecord = new ArrayList<>(8);
        }
        detailRecord.add(bizRowDataEntity);
    }

    /**
     * A copy of the record without its details.
     */
    @Override
    public BizRowDataEntity clone() {
        try {
            // super.clone copies every field by reference, so the copy shares billShowFiledValue,
            // createtime and the amounts with the source; only the detail list is cut off.
            BizRowDataEntity copy = (BizRowDataEntity) super.clone();
            copy.detailRecord = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; it is wrapped as an unchecked
            // exception so clone need not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        // Integer 12 gives 12, and "3.50" gives 3.50 with its scale kept; text that is not a
        // number makes the BigDecimal constructor throw NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // Null counts as missing rather than zero, so the result is null only when both sides are
        // null.
        if (a == null) {
            return b;
        }
        return b == null ? a : a.add(b);
    }
}
