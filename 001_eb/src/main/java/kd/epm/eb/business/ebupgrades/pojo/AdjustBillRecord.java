package kd.epm.eb.business.ebupgrades.pojo;

public class AdjustBillRecord {

    public Object getBizModelId() {
        // GAP: body to write
        return null;
    }

    public Object getModelId() {
        // GAP: body to write
        return null;
    }

    public Long getMetricId() {
        // GAP: body to write
        return null;
    }

    public Long getYearId() {
        // GAP: body to write
        return null;
    }

    public void setFid(Long fid) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setBizModelId(Long bizModelId) {
        // GAP: body to write
    }

    public void setYearId(Long yearId) {
        // GAP: body to write
    }

    public void setMetricId(Long metricId) {
        // GAP: body to write
    }
}
