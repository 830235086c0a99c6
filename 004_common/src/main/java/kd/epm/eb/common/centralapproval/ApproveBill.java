package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Map;

public class ApproveBill {

    public ApproveBill() {
        // GAP: body to write
    }

    public ApproveBill(Long id, String name, String curBillNo) {
        // GAP: body to write
    }

    public Long getReportScheme() {
        // GAP: body to write
        return null;
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        // GAP: body to write
        return null;
    }

    public Long getModel() {
        // GAP: body to write
        return null;
    }

    public String getBillNo() {
        // GAP: body to write
        return null;
    }

    public void setModel(Long modelId) {
        // GAP: body to write
    }

    public void setYear(Long year) {
        // GAP: body to write
    }

    public void setVersion(Long version) {
        // GAP: body to write
    }

    public void setDatatype(Long datatype) {
        // GAP: body to write
    }

    public void setReportScheme(Long p1) {
        // GAP: body to write
    }

    public void setReportEntity(Long reportEntity) {
        // GAP: body to write
    }

    public void setBillStatus(AppBillStatusEnum billStatus) {
        // GAP: body to write
    }

    public void setCreator(Long usrId) {
        // GAP: body to write
    }

    public void setCreateDate(Date date) {
        // GAP: body to write
    }

    public void setModifier(Long usrId) {
        // GAP: body to write
    }

    public void setModifyDate(Date date) {
        // GAP: body to write
    }

    public void setApproveBillEntries(List approveBillEntries) {
        // GAP: body to write
    }

    public boolean getId() {
        // GAP: body to write
        return false;
    }

    public Set<String> getCentralWaitPlan() {
        // GAP: body to write
        return null;
    }

    public Long getYear() {
        // GAP: body to write
        return null;
    }

    public Long getVersion() {
        // GAP: body to write
        return null;
    }

    public Long getDatatype() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getBillStatus() {
        // GAP: body to write
        return null;
    }

    public Object getModifyDate() {
        // GAP: body to write
        return null;
    }

    public Map<Long, Set<String>> getCentralProcessPlan() {
        // GAP: body to write
        return null;
    }

    public void setCentralProcessPlan(Map planMap_new) {
        // GAP: body to write
    }

    public void setAuditDate(Date time) {
        // GAP: body to write
    }

    public void setAuditor(Long usrId) {
        // GAP: body to write
    }

    public void setCurNode(String curNode) {
        // GAP: body to write
    }
}
