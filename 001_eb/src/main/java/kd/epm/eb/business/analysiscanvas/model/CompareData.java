package kd.epm.eb.business.analysiscanvas.model;

/**
 * A value cell of a comparison table: its column, the shown value and its color.
 */
public class CompareData {

    /**
     * 列标识
     */
    private String fieldKey;

    /**
     * 值
     */
    private Object value;

    /**
     * 颜色
     */
    private String color;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
