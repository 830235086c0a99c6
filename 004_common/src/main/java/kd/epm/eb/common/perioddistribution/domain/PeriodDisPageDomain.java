/*
 * Serializable holder for the state of a period-distribution page: the model, template and
 * data-set ids, the top period number, per-period info, metric scales, and the grid cells with the
 * column positions of the period and metric coordinates. It holds no logic. Callers fill it
 * through setters and read it back, and the getters return the stored list and map objects
 * themselves.
 */
package kd.epm.eb.common.perioddistribution.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PeriodDisPageDomain implements Serializable{

    private static final long serialVersionUID = -6196863843042290655L;

    /**
     * 指标分配方式
     */
    private String type;

    /**
     * 模型id
     */
    private Long modelId;
    /**
     * 模板id
     */
    private Long templateId;
    /**
     * 体系id
     */
    private Long dataSetId;
    /**
     * 顶层期间编码
     */
    private String topPeriodNumber;
    /**
     * 期间信息
     */
    private List<PeriodDisPeriodInfo> periodInfos;
    /**
     * 期间坐标在表格中的位置
     */
    private Integer periodIndex = -1;
    /**
     * 指标坐标在表格中的位置
     */
    private Integer metricIndex = -1;

    /**
     * 【最核心数据】 - 操作的数据结构：期间-{@link PeriodDisPeriodInfo},维度(指标)-list<presentation>
     */
    private List<String[]> cells;
    /**
     * 指标精度
     */
    private Map<String,Integer> metricScale;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getTopPeriodNumber() {
        return topPeriodNumber;
    }

    public void setTopPeriodNumber(String topPeriodNumber) {
        this.topPeriodNumber = topPeriodNumber;
    }

    /**
     * Stays -1 until it is set. Because the field is a boxed Integer, null can also be stored, so
     * unboxing callers should allow for that.
     */
    public Integer getMetricIndex() {
        return metricIndex;
    }

    public void setMetricIndex(Integer metricIndex) {
        this.metricIndex = metricIndex;
    }

    /**
     * Like metricIndex, this is -1 until set; both positions are independent and nothing here
     * checks them against the width of a cell row.
     */
    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public void setPeriodIndex(Integer periodIndex) {
        this.periodIndex = periodIndex;
    }

    public List<PeriodDisPeriodInfo> getPeriodInfos() {
        return periodInfos;
    }

    public void setPeriodInfos(List<PeriodDisPeriodInfo> periodInfos) {
        this.periodInfos = periodInfos;
    }

    /**
     * Each row is a String array. The list and its arrays are handed out as stored, so a caller
     * that edits them changes this object's state.
     */
    public List<String[]> getCells() {
        return cells;
    }

    public void setCells(List<String[]> cells) {
        this.cells = cells;
    }

    /**
     * Maps a metric key to its precision; it is null until set, and no default scale is supplied
     * here.
     */
    public Map<String, Integer> getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(Map<String, Integer> metricScale) {
        this.metricScale = metricScale;
    }
}
