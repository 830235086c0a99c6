/*
 * Holds the cell style settings for one field in an Excel export: text wrapping, horizontal and
 * vertical alignment, and a border setting for each of the four sides. Each setter returns the
 * same object, so a style can be built in one chained expression. Any setting that is never set
 * stays null.
 */
package kd.epm.eb.common.pojo;

/**
 * 导出时 字段的样式 pojo
 */

public class ExcelStylePojo {
    /**
     * This is a boxed Boolean, so an unset value (null) is distinct from an explicit false.
     */
    private Boolean wrapTextBoolean;
    private String horizontalAlignment;
    private String verticalAlignment;
    /**
     * The four border fields are independent strings. Setting one side leaves the other sides
     * null, so each side a style needs has to be set on its own.
     */
    private String borderLeftString;
    private String borderRightString;
    private String borderTopString;
    private String borderBottomString;

    public Boolean getWrapTextBoolean() {
        return wrapTextBoolean;
    }

    /**
     * This setter returns this rather than void, which is what allows the chained calls.
     */
    public ExcelStylePojo setWrapTextBoolean(Boolean wrapTextBoolean) {
        this.wrapTextBoolean = wrapTextBoolean;
        return this;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public ExcelStylePojo setHorizontalAlignment(String horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public ExcelStylePojo setVerticalAlignment(String verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return this;
    }

    public String getBorderLeftString() {
        return borderLeftString;
    }

    public ExcelStylePojo setBorderLeftString(String borderLeftString) {
        this.borderLeftString = borderLeftString;
        return this;
    }

    public String getBorderRightString() {
        return borderRightString;
    }

    public ExcelStylePojo setBorderRightString(String borderRightString) {
        this.borderRightString = borderRightString;
        return this;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public ExcelStylePojo setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
        return this;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public ExcelStylePojo setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
        return this;
    }
}
