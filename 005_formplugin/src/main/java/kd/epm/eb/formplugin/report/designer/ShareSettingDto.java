/*
 * Holds the display settings a query designer shares as a plain serializable bean. Each field has
 * a bare getter and setter pair, and the setters store the reference they are given without
 * checks.
 */
package kd.epm.eb.formplugin.report.designer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询设计器共享给他人的显示设置：维度显示、数据单位、隐藏空行空列、成员显示方式和指标显示。
 */
public class ShareSettingDto implements Serializable {

    /**
     * A fixed serialVersionUID lets Java serialization match stored instances to this class as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty map, so a fresh instance returns a non-null map; setDimVisible can still
     * replace it with null.
     */
    private Map<String, String> dimVisible = new HashMap<>();

    private String dataUnit;

    private String hideEmptyDataRow;

    private String hideEmptyDatCol;

    private String memberShowType;

    /**
     * Unlike dimVisible this map has no initial value, so getMetricDisplay returns null until it
     * is set.
     */
    private Map<String, Object> metricDisplay;

    public Map<String, String> getDimVisible() {
        return dimVisible;
    }

    public void setDimVisible(Map<String, String> dimVisible) {
        this.dimVisible = dimVisible;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getHideEmptyDataRow() {
        return hideEmptyDataRow;
    }

    public void setHideEmptyDataRow(String hideEmptyDataRow) {
        this.hideEmptyDataRow = hideEmptyDataRow;
    }

    public String getHideEmptyDatCol() {
        return hideEmptyDatCol;
    }

    public void setHideEmptyDatCol(String hideEmptyDatCol) {
        this.hideEmptyDatCol = hideEmptyDatCol;
    }

    public String getMemberShowType() {
        return memberShowType;
    }

    public void setMemberShowType(String memberShowType) {
        this.memberShowType = memberShowType;
    }

    public Map<String, Object> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Object> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }
}
