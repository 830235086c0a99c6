package kd.epm.eb.business.combinoffset;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.enums.OffsetSourceEnum;

public class OffsetEntry {

    public List<OffsetEntry.Detail> getDetails() {
        // GAP: body to write
        return null;
    }

    public void setVarhandle(Object varhandle) {
        // GAP: body to write
    }

    public void handleDiff() {
        // GAP: body to write
    }

    public Long getVersionid() {
        // GAP: body to write
        return null;
    }

    public Long getDatatypeid() {
        // GAP: body to write
        return null;
    }

    public Long getPeriodid() {
        // GAP: body to write
        return null;
    }

    public Long getChangetypeid() {
        // GAP: body to write
        return null;
    }

    public Long getCslorgid() {
        // GAP: body to write
        return null;
    }

    public Long getSelfdim1id() {
        // GAP: body to write
        return null;
    }

    public Long getSelfdim2id() {
        // GAP: body to write
        return null;
    }

    public Long getSelfdim3id() {
        // GAP: body to write
        return null;
    }

    public Long getSelfdim4id() {
        // GAP: body to write
        return null;
    }

    public Long getSelfdim5id() {
        // GAP: body to write
        return null;
    }

    public Long getSelfdim6id() {
        // GAP: body to write
        return null;
    }

    public void printDetails() {
        // GAP: body to write
    }

    public void setStatus(String index) {
        // GAP: body to write
    }

    public void setModelid(Object modelID) {
        // GAP: body to write
    }

    public void setAudittrailid(Object destaudittrailID) {
        // GAP: body to write
    }

    public void setCurrencyid(Object currencyID) {
        // GAP: body to write
    }

    public void setMetricid(Object metricID) {
        // GAP: body to write
    }

    public void setMetricqtyid(Object metricqtyID) {
        // GAP: body to write
    }

    public void setOffsetruleid(Object id) {
        // GAP: body to write
    }

    public void setOffsetcatalog(Object offsetCatalog) {
        // GAP: body to write
    }

    public void setBusmodelid(Object busmodelID) {
        // GAP: body to write
    }

    public void setFieldMap(Map fieldMapped) {
        // GAP: body to write
    }

    public void setCslorgid(Long cslorgid) {
        // GAP: body to write
    }

    public void setOffsetorgid(Long offsetorgid) {
        // GAP: body to write
    }

    public void setVersionid(Object versionid) {
        // GAP: body to write
    }

    public void setDatatypeid(Object datatypeid) {
        // GAP: body to write
    }

    public void setPeriodid(Object periodid) {
        // GAP: body to write
    }

    public void setChangetypeid(Object changetypeid) {
        // GAP: body to write
    }

    public void setSelfdim1id(Object selfdim1id) {
        // GAP: body to write
    }

    public void setSelfdim2id(Object selfdim2id) {
        // GAP: body to write
    }

    public void setSelfdim3id(Object selfdim3id) {
        // GAP: body to write
    }

    public void setSelfdim4id(Object selfdim4id) {
        // GAP: body to write
    }

    public void setSelfdim5id(Object selfdim5id) {
        // GAP: body to write
    }

    public void setSelfdim6id(Object selfdim6id) {
        // GAP: body to write
    }

    public void setAccountDCMap(Map accountDCMap) {
        // GAP: body to write
    }

    public void setVaraccount(Object varhandleAccount) {
        // GAP: body to write
    }

    public void addOrUpdateDetail(Object value, Object value2, Object value3, Object value4, OffsetSourceEnum offsetSourceEnum, Object value5, Object value6) {
        // GAP: body to write
    }

    public Object getModelid() {
        // GAP: body to write
        return null;
    }

    public Object getOffsetorgid() {
        // GAP: body to write
        return null;
    }

    public Object getAudittrailid() {
        // GAP: body to write
        return null;
    }

    public Object getCurrencyid() {
        // GAP: body to write
        return null;
    }

    public Object getMetricid() {
        // GAP: body to write
        return null;
    }

    public Object getMetricqtyid() {
        // GAP: body to write
        return null;
    }

    public Object getOffsetruleid() {
        // GAP: body to write
        return null;
    }

    public Object getOffsetcatalog() {
        // GAP: body to write
        return null;
    }

    public Object getBusmodelid() {
        // GAP: body to write
        return null;
    }

    public Object getAccountDC(Object accountid) {
        // GAP: body to write
        return null;
    }

    public static class Detail {

        public Object getMyorgid() {
            // GAP: body to write
            return null;
        }

        public Object getInterorgid() {
            // GAP: body to write
            return null;
        }

        public Object getAccountid() {
            // GAP: body to write
            return null;
        }

        public Object getSource() {
            // GAP: body to write
            return null;
        }

        public Object getAmount() {
            // GAP: body to write
            return null;
        }

        public Object getAmountqty() {
            // GAP: body to write
            return null;
        }
    }

}
