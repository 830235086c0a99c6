/*
 * Plain data holder for a chart's series settings: the chart type, the series dimension and its
 * members, the members fixed on other dimensions, and a map of {dimension number: view id}.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * Series configuration of a chart: the series dimension and members, the other dimension members
 * and their views.
 */
public class ChartConfigModel {

    /**
     * 图表类型
     */
    private String type;

    /**
     * 系列维度
     */
    private String serDim;

    /**
     * 系列成员
     */
    private List<MemberModel> serMems;

    /**
     * 其它维度成员
     */
    private List<DimensionModel> dims;

    /**
     * 维度视图
     */
    private JSONObject dimensionViews;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerDim() {
        return serDim;
    }

    public void setSerDim(String serDim) {
        this.serDim = serDim;
    }

    /**
     * The stored list is returned as held, so edits through it change this configuration.
     */
    public List<MemberModel> getSerMems() {
        return serMems;
    }

    public void setSerMems(List<MemberModel> serMems) {
        this.serMems = serMems;
    }

    /**
     * The other dims are returned as held; like serMems, they may be null until set.
     */
    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    /**
     * The view map is returned as held; a dimension with no entry in it has no view set here.
     */
    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
