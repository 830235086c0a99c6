/*
 * Describes one slider entry: the member number and name, the shown label, the current value v,
 * the cell type ct and data type dt used to show v, and the flag c that marks an edited value.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * One member of a slider with its label, value and how the value is shown.
 */
public class VarRange {

    /**
     * 成员编码
     */
    private String num;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 显示标签
     */
    private String label;

    /**
     * 数值
     */
    private Object v;

    /**
     * 单元格类型
     */
    private Integer ct;

    /**
     * 数据类型
     */
    private String dt;

    /**
     * 数值是否被修改
     */
    private Boolean c;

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Typed as Object, so the numeric class of v depends on whoever set it.
     */
    public Object getV() {
        return v;
    }

    public void setV(Object v) {
        this.v = v;
    }

    public Integer getCt() {
        return ct;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    /**
     * Returns the wrapper as stored, so a never-set flag reads as null; unboxing it without a null
     * check throws.
     */
    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }
}
