package kd.epm.eb.business.combinoffset;

import java.util.Set;

public class ReportData {

    public String getEntity() {
        // GAP: body to write
        return null;
    }

    public String getInternalcompany() {
        // GAP: body to write
        return null;
    }

    public String getVersion() {
        // GAP: body to write
        return null;
    }

    public String getDatatype() {
        // GAP: body to write
        return null;
    }

    public String getPeriod() {
        // GAP: body to write
        return null;
    }

    public String getChangetype() {
        // GAP: body to write
        return null;
    }

    public String getDim1() {
        // GAP: body to write
        return null;
    }

    public String getDim2() {
        // GAP: body to write
        return null;
    }

    public String getDim3() {
        // GAP: body to write
        return null;
    }

    public String getDim4() {
        // GAP: body to write
        return null;
    }

    public String getDim5() {
        // GAP: body to write
        return null;
    }

    public String getDim6() {
        // GAP: body to write
        return null;
    }

    public String getAccount() {
        // GAP: body to write
        return null;
    }

    public Object getDatasetID() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public void setEntity(String entity) {
        // GAP: body to write
    }

    public void setAccount(String account) {
        // GAP: body to write
    }

    public void setPeriod(String period) {
        // GAP: body to write
    }

    public void setCurrency(String currency) {
        // GAP: body to write
    }

    public void setAudittrail(String audittrail) {
        // GAP: body to write
    }

    public void setChangetype(String changetype) {
        // GAP: body to write
    }

    public void setInternalcompany(String internalcompany) {
        // GAP: body to write
    }

    public void setMetric(String metric) {
        // GAP: body to write
    }

    public void setVersion(String version) {
        // GAP: body to write
    }

    public void setDatatype(String datatype) {
        // GAP: body to write
    }

    public void setDim1(String dim1) {
        // GAP: body to write
    }

    public void setDim2(String dim2) {
        // GAP: body to write
    }

    public void setDim3(String dim3) {
        // GAP: body to write
    }

    public void setDim4(String dim4) {
        // GAP: body to write
    }

    public void setDim5(String dim5) {
        // GAP: body to write
    }

    public void setDim6(String dim6) {
        // GAP: body to write
    }

    public void setValue(Object decimal) {
        // GAP: body to write
    }

    public Object getCurrency() {
        // GAP: body to write
        return null;
    }

    public Object getAudittrail() {
        // GAP: body to write
        return null;
    }

    public Object getMetric() {
        // GAP: body to write
        return null;
    }

    public Object getGroupByKey(Set groupByKeys) {
        // GAP: body to write
        return null;
    }
}
