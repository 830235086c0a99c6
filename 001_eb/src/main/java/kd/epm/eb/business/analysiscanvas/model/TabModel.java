/*
 * Holds a detail table component on top of BaseModel. dims are the fixed dimension members, tabs
 * the dimensions laid out as columns, and tabDims their numbers joined by commas. rawDatas keeps
 * the rows as queried, keyed by member numbers, while datas and header hold what the page shows.
 * Every field is a plain value that stays null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * Detail table component: the dimensions laid out as columns (tabs), the fixed dimensions, and the
 * data rows both as queried (member numbers) and as shown (member names).
 */
public class TabModel extends BaseModel {

    /**
     * 固定维度成员
     */
    private List<DimensionModel> dims;

    /**
     * 列维度范围
     */
    private List<DimensionModel> tabs;

    /**
     * 列维度编码，逗号分隔
     */
    private String tabDims;

    /**
     * 数据类型
     */
    private String dt;

    /**
     * 原始数据：每行为各列维度成员编码及数值
     */
    private JSONArray rawDatas;

    /**
     * 展示数据
     */
    private JSONArray datas;

    /**
     * 表头
     */
    private JSONObject header;

    /**
     * 是否展示
     */
    private Boolean show;

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public List<DimensionModel> getTabs() {
        return tabs;
    }

    public void setTabs(List<DimensionModel> tabs) {
        this.tabs = tabs;
    }

    public String getTabDims() {
        return tabDims;
    }

    /**
     * Stored apart from tabs, so a caller who changes one must update the other; nothing here
     * keeps them in step.
     */
    public void setTabDims(String tabDims) {
        this.tabDims = tabDims;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public JSONArray getRawDatas() {
        return rawDatas;
    }

    public void setRawDatas(JSONArray rawDatas) {
        this.rawDatas = rawDatas;
    }

    public JSONArray getDatas() {
        return datas;
    }

    public void setDatas(JSONArray datas) {
        this.datas = datas;
    }

    public JSONObject getHeader() {
        return header;
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    /**
     * Returns the wrapper as stored, so a flag that was never set reads as null, unlike
     * DimensionModel.getS, which maps null to false.
     */
    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }
}
