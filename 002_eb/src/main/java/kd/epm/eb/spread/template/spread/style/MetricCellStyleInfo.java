/*
 * Serializable value object holding the display settings for one metric: its number, datatype,
 * format string fm, must-input flag, report-unit flag and unit. Every field is a String or a
 * wrapper type, so anything not passed to a constructor or setter stays null, and callers that
 * unbox datatype, mustInput or useRptunit must guard against that.
 */
package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

public class MetricCellStyleInfo implements Serializable {

    private String metricNumber;//指标编码
    private Integer datatype;
    private String fm;
    private Boolean mustInput;//是否必录
    private Boolean useRptunit;
    private String unit;

    public MetricCellStyleInfo() {
    }

    /**
     * Leaves datatype, mustInput, useRptunit and unit null.
     */
    public MetricCellStyleInfo(String metricNumber, String fm) {
        this.metricNumber = metricNumber;
        this.fm = fm;
    }

    /**
     * Leaves mustInput, useRptunit and unit null.
     */
    public MetricCellStyleInfo(String metricNumber, Integer datatype, String fm) {
        this.metricNumber = metricNumber;
        this.datatype = datatype;
        this.fm = fm;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public Integer getDatatype() {
        return datatype;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Boolean getUseRptunit() {
        return useRptunit;
    }

    public void setUseRptunit(Boolean useRptunit) {
        this.useRptunit = useRptunit;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
