/*
 * Plain holder for one adjustment bill met during the upgrade. It carries the bill id, the model,
 * the default business model, the year and the amount metric ids. All of them are nullable Long
 * fields with no defaults, filled through setters.
 */
package kd.epm.eb.business.ebupgrades.pojo;

/**
 * 升级中的调整单：单据id、模型、默认业务模型、年度、金额度量
 */
public class AdjustBillRecord {

    private Long fid;

    private Long modelId;

    private Long bizModelId;

    private Long yearId;

    private Long metricId;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }
}
