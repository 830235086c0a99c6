package kd.epm.eb.formplugin.report.query;

public class FilterParamPOJO {

    public Object getVersionId() {
        // GAP: body to write
        return null;
    }

    public void setVersionId(Long versionId) {
        // GAP: body to write
    }

    public Object getDataTypeId() {
        // GAP: body to write
        return null;
    }

    public void setDataTypeId(Long dataTypeId) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setBusinessId(Long businessId) {
        // GAP: body to write
    }

    public void setPeriodId(Long periodId) {
        // GAP: body to write
    }

    public void setOrgId(Long orgId) {
        // GAP: body to write
    }

    public void setAll(Object all) {
        // GAP: body to write
    }

    public void setPrepared(Object prepared) {
        // GAP: body to write
    }

    public void setNotprepared(Object notprepared) {
        // GAP: body to write
    }

    public void setReadonly(Object readonly) {
        // GAP: body to write
    }

    public void setSubmitted(Object submitted) {
        // GAP: body to write
    }

    public void setChecked(Object checked) {
        // GAP: body to write
    }

    public void setIncomplete(Object incomplete) {
        // GAP: body to write
    }

    public Object getModelId() {
        // GAP: body to write
        return null;
    }

    public Object getBusinessId() {
        // GAP: body to write
        return null;
    }

    public Object getOrgId() {
        // GAP: body to write
        return null;
    }

    public Object getPeriodId() {
        // GAP: body to write
        return null;
    }

    public boolean getAll() {
        // GAP: body to write
        return false;
    }

    public boolean getPrepared() {
        // GAP: body to write
        return false;
    }

    public boolean getReadonly() {
        // GAP: body to write
        return false;
    }

    public boolean getChecked() {
        // GAP: body to write
        return false;
    }

    public boolean getSubmitted() {
        // GAP: body to write
        return false;
    }

    public boolean getNotprepared() {
        // GAP: body to write
        return false;
    }

    public boolean getIncomplete() {
        // GAP: body to write
        return false;
    }
}
