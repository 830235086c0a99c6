/*
 * Plain data holder for one indicator. It holds the dimension and member number that identify the
 * indicator, the members fixed on other dimensions with their views, and the value with its data
 * type, cell type and changed flag.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * One indicator of an indicator card or dupont node: a member of one dimension with its other
 * dimension members, its value and how the value is shown.
 */
public class BizValue {

    /**
     * 指标维度
     */
    private String dim;

    /**
     * 成员编码
     */
    private String num;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 其它维度成员
     */
    private List<DimensionModel> dims;

    /**
     * 维度视图
     */
    private JSONObject dimensionViews;

    /**
     * 数值
     */
    private Object value;

    /**
     * 数据类型
     */
    private String dt;

    /**
     * 单元格类型
     */
    private Integer ct;

    /**
     * 数值是否被修改
     */
    private Boolean c;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The stored list is returned as held, not copied, so changes made through it change this
     * indicator.
     */
    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    /**
     * The value is kept as an Object, so callers read dt to know how to treat it.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    /**
     * ct is a boxed Integer and is null until set, so unboxing it unchecked can throw.
     */
    public Integer getCt() {
        return ct;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }

    /**
     * c is a boxed Boolean, so getC can return null as well as true or false. Test it with
     * Boolean.TRUE.equals rather than by unboxing.
     */
    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }
}
