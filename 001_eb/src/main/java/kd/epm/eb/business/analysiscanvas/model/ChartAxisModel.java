/*
 * Plain data holder for one point of a chart series: the category member's number and name,
 * whether it is a leaf, and its value with the data type.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * One point of a chart series: the category member and its value.
 */
public class ChartAxisModel {

    /**
     * 成员编码
     */
    private String num;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 是否明细
     */
    private Boolean leaf;

    /**
     * 数值
     */
    private Object value;

    /**
     * 数据类型
     */
    private String dt;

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
     * leaf is a boxed Boolean and may be null when unset, so compare it with Boolean.TRUE.equals.
     */
    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * The value is kept as an Object, and dt tells callers how to read it.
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
}
