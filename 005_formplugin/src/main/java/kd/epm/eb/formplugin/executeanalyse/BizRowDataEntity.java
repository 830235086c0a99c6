package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class BizRowDataEntity {

    public void setOrgunit(Object orgunit) {
        // GAP: body to write
    }

    public void setAccount(Object account) {
        // GAP: body to write
    }

    public void setPeriod(String name) {
        // GAP: body to write
    }

    public void setCurrency(String name) {
        // GAP: body to write
    }

    public void setEntitynumber(String entityNumber) {
        // GAP: body to write
    }

    public void setBillTypeName(String billTypeName) {
        // GAP: body to write
    }

    public void setBizId(String bizId) {
        // GAP: body to write
    }

    public void setChangeTypeMemNumber(String number) {
        // GAP: body to write
    }

    public void setBiznumber(String bizNumber) {
        // GAP: body to write
    }

    public void setBillShowFiledValue(String[] billShowFiledValues) {
        // GAP: body to write
    }

    public void setUserId(Long creator) {
        // GAP: body to write
    }

    public void setUserName(String userName) {
        // GAP: body to write
    }

    public void setCreatetime(Date createTime) {
        // GAP: body to write
    }

    public void setMemberKey(String memberKey) {
        // GAP: body to write
    }

    public void setOperation(String operationName) {
        // GAP: body to write
    }

    public void setDiffPeriod(boolean diffPeriod) {
        // GAP: body to write
    }

    public void setNwriteoff(Object nwriteoff) {
        // GAP: body to write
    }

    public void setNwriteexecute(Object nwriteexecute) {
        // GAP: body to write
    }

    public void setOccupy(BigDecimal amount) {
        // GAP: body to write
    }

    public void setNleftoccupy(BigDecimal nleftoccupy) {
        // GAP: body to write
    }

    public void setExecute(BigDecimal amount) {
        // GAP: body to write
    }

    public void setRelBillNumber(String relBillNumbers) {
        // GAP: body to write
    }

    public String getGroupKey() {
        // GAP: body to write
        return null;
    }

    public boolean isDiffPeriod() {
        // GAP: body to write
        return false;
    }

    public List<BizRowDataEntity> getDetailRecord() {
        // GAP: body to write
        return null;
    }

    public void addDetailRecord(BizRowDataEntity bizRowDataEntity) {
        // GAP: body to write
    }

    public void setCollect(boolean collect) {
        // GAP: body to write
    }

    public String getOrgunit() {
        // GAP: body to write
        return null;
    }

    public String getAccount() {
        // GAP: body to write
        return null;
    }

    public void addOccupy(Object occupy) {
        // GAP: body to write
    }

    public Object getOccupy() {
        // GAP: body to write
        return null;
    }

    public Object getNwriteoff() {
        // GAP: body to write
        return null;
    }

    public void addExecute(Object execute) {
        // GAP: body to write
    }

    public Object getExecute() {
        // GAP: body to write
        return null;
    }

    public Object getNwriteexecute() {
        // GAP: body to write
        return null;
    }

    public String getPeriod() {
        // GAP: body to write
        return null;
    }

    public String getCurrency() {
        // GAP: body to write
        return null;
    }

    public String getBillTypeName() {
        // GAP: body to write
        return null;
    }

    public Object getEntityNumber() {
        // GAP: body to write
        return null;
    }

    public Object getBizId() {
        // GAP: body to write
        return null;
    }

    public String getBiznumber() {
        // GAP: body to write
        return null;
    }

    public Object getUserId() {
        // GAP: body to write
        return null;
    }

    public Date getCreatetime() {
        // GAP: body to write
        return null;
    }

    public String getOperation() {
        // GAP: body to write
        return null;
    }

    public String getRelBillNumber() {
        // GAP: body to write
        return null;
    }

    public Object getChangeTypeMemNumber() {
        // GAP: body to write
        return null;
    }

    public Object getNleftoccupy() {
        // GAP: body to write
        return null;
    }

    public String[] getBillShowFiledValue() {
        // GAP: body to write
        return null;
    }

    public boolean isCollect() {
        // GAP: body to write
        return false;
    }

    public String getMemberKey() {
        // GAP: body to write
        return null;
    }

    public String getUserName() {
        // GAP: body to write
        return null;
    }
}
