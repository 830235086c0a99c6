package kd.epm.eb.business.combinoffset;

import java.util.List;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.enums.VarhandleEnum;

public class OffsetRule {

    public void setOrgs(List orgs) {
        // GAP: body to write
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setModelID(Object modelID) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setCatalogID(Long catalogID) {
        // GAP: body to write
    }

    public void setBusmodelID(Long busmodelID) {
        // GAP: body to write
    }

    public void setAudittrailID(Long audittrailID) {
        // GAP: body to write
    }

    public void setAudittrail(String audittrail) {
        // GAP: body to write
    }

    public void setDestaudittrailID(Long destaudittrailID) {
        // GAP: body to write
    }

    public void setDestaudittrail(String destaudittrail) {
        // GAP: body to write
    }

    public String getDestaudittrail() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public void setCurrencyID(Long currencyID) {
        // GAP: body to write
    }

    public void setCurrency(String currency) {
        // GAP: body to write
    }

    public void setMetricID(Long metricID) {
        // GAP: body to write
    }

    public void setMetric(String metric) {
        // GAP: body to write
    }

    public void setMetricqtyID(Long metricqtyID) {
        // GAP: body to write
    }

    public void setMetricqty(String metricqty) {
        // GAP: body to write
    }

    public void setAssistdims(List assistDims) {
        // GAP: body to write
    }

    public void setVarhandle(VarhandleEnum varhandle) {
        // GAP: body to write
    }

    public void setVarhandleAccountID(Long varhandleAccountID) {
        // GAP: body to write
    }

    public void setVarhandleAccountNumber(String varhandleAccountNumber) {
        // GAP: body to write
    }

    public Object getVarhandle() {
        // GAP: body to write
        return null;
    }

    public Object getVarhandleAccountID() {
        // GAP: body to write
        return null;
    }

    public void setVarhandleAccount(AccountMember va) {
        // GAP: body to write
    }

    public String getMetric() {
        // GAP: body to write
        return null;
    }

    public void setSenderAccounts(List accountMembers) {
        // GAP: body to write
    }

    public void setRecvAccounts(List accountMembers) {
        // GAP: body to write
    }

    public Object getSenderAccounts() {
        // GAP: body to write
        return null;
    }

    public Object getRecvAccounts() {
        // GAP: body to write
        return null;
    }

    public void setOffsetCatalog(String offsetCatalog) {
        // GAP: body to write
    }

    public String getMetricqty() {
        // GAP: body to write
        return null;
    }

    public Object getCurrency() {
        // GAP: body to write
        return null;
    }

    public Object getAudittrail() {
        // GAP: body to write
        return null;
    }

    public List<String> getSenderAccountNumbers() {
        // GAP: body to write
        return null;
    }

    public List<String> getRecvAccountNumbers() {
        // GAP: body to write
        return null;
    }

    public Object getAssistdims() {
        // GAP: body to write
        return null;
    }

    public boolean isMultiMetrics() {
        // GAP: body to write
        return false;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getModelID() {
        // GAP: body to write
        return null;
    }

    public Object getDestaudittrailID() {
        // GAP: body to write
        return null;
    }

    public Object getCurrencyID() {
        // GAP: body to write
        return null;
    }

    public Object getMetricID() {
        // GAP: body to write
        return null;
    }

    public Object getMetricqtyID() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getOffsetCatalog() {
        // GAP: body to write
        return null;
    }

    public Object getBusmodelID() {
        // GAP: body to write
        return null;
    }

    public List<String> getOrgs() {
        // GAP: body to write
        return null;
    }

    public Object getVarhandleAccount() {
        // GAP: body to write
        return null;
    }

    public Object getDescription() {
        // GAP: body to write
        return null;
    }

    public Object getCatalogID() {
        // GAP: body to write
        return null;
    }
}
