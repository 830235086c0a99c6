/*
 * Carries inline CSS for the rule batch table. Each string field holds the raw value of one CSS
 * property, and Jackson maps it under the name in its JsonProperty annotation, so the JSON keys
 * are exactly CSS property names. The getters share each field's implicit property name, so
 * Jackson merges them with the annotated field and uses only the hyphenated key. Values pass
 * through as given, with no units added or checked. A typical use is
 * setWidthString("120px").setTextAlignString("center"), followed by serializing the pojo.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * CSS declarations of one selector of the rule batch table. Each field is written under its
 * hyphenated CSS property name; properties left null are not written. The setters return the
 * pojo, so declarations can be chained.
 */
public class RuleBatchStylePojo {

    /**
     * In CSS, table-layout applies to table elements. The value "fixed" sizes columns from the
     * widths given instead of from cell content.
     */
    @JsonProperty(value = "table-layout")
    private String tableLayoutString;

    /**
     * Side borders take a full shorthand value such as "1px solid #ccc". The same form is used by
     * border and by the other side fields below.
     */
    @JsonProperty(value = "border-left")
    private String borderLeftString;

    @JsonProperty(value = "border-top")
    private String borderTopString;

    /**
     * word-break controls whether long words may break inside narrow cells.
     */
    @JsonProperty(value = "word-break")
    private String wordBreakString;

    /**
     * In CSS, "hidden" keeps the element's space in the layout while not painting it.
     */
    @JsonProperty(value = "visibility")
    private String visibilityString;

    /**
     * width, min-width and max-width each take a complete CSS length, so a number needs its unit,
     * as in "80px".
     */
    @JsonProperty(value = "width")
    private String widthString;

    @JsonProperty(value = "min-width")
    private String minWidthString;

    @JsonProperty(value = "max-width")
    private String maxWidthString;

    /**
     * padding takes the CSS shorthand of one to four lengths.
     */
    @JsonProperty(value = "padding")
    private String paddingString;

    @JsonProperty(value = "border")
    private String borderString;

    @JsonProperty(value = "border-right")
    private String borderRightString;

    @JsonProperty(value = "border-bottom")
    private String borderBottomString;

    /**
     * vertical-align positions content inside a table cell; text-align aligns text horizontally.
     */
    @JsonProperty(value = "vertical-align")
    private String verticalAlignString;

    @JsonProperty(value = "text-align")
    private String textAlignString;

    @JsonProperty(value = "color")
    private String colorString;

    @JsonProperty(value = "font-size")
    private String fontSizeString;

    @JsonProperty(value = "font-weight")
    private String fontWeightString;

    /**
     * z-index and left take effect on positioned boxes, so they go together with position, such as
     * "absolute" or "relative".
     */
    @JsonProperty(value = "position")
    private String positionString;

    @JsonProperty(value = "z-index")
    private String zindexString;

    @JsonProperty(value = "left")
    private String leftString;

    @JsonProperty(value = "height")
    private String heightString;

    /**
     * cursor names the pointer shown on hover, such as "pointer".
     */
    @JsonProperty(value = "cursor")
    private String cursorString;

    public String getTableLayoutString() {
        return tableLayoutString;
    }

    public RuleBatchStylePojo setTableLayoutString(String tableLayoutString) {
        this.tableLayoutString = tableLayoutString;
        return this;
    }

    public String getBorderLeftString() {
        return borderLeftString;
    }

    public RuleBatchStylePojo setBorderLeftString(String borderLeftString) {
        this.borderLeftString = borderLeftString;
        return this;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public RuleBatchStylePojo setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
        return this;
    }

    public String getWordBreakString() {
        return wordBreakString;
    }

    public RuleBatchStylePojo setWordBreakString(String wordBreakString) {
        this.wordBreakString = wordBreakString;
        return this;
    }

    public String getVisibilityString() {
        return visibilityString;
    }

    public RuleBatchStylePojo setVisibilityString(String visibilityString) {
        this.visibilityString = visibilityString;
        return this;
    }

    public String getWidthString() {
        return widthString;
    }

    public RuleBatchStylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public String getMinWidthString() {
        return minWidthString;
    }

    public RuleBatchStylePojo setMinWidthString(String minWidthString) {
        this.minWidthString = minWidthString;
        return this;
    }

    public String getMaxWidthString() {
        return maxWidthString;
    }

    public RuleBatchStylePojo setMaxWidthString(String maxWidthString) {
        this.maxWidthString = maxWidthString;
        return this;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public RuleBatchStylePojo setPaddingString(String paddingString) {
        this.paddingString = paddingString;
        return this;
    }

    public String getBorderString() {
        return borderString;
    }

    public RuleBatchStylePojo setBorderString(String borderString) {
        this.borderString = borderString;
        return this;
    }

    public String getBorderRightString() {
        return borderRightString;
    }

    public RuleBatchStylePojo setBorderRightString(String borderRightString) {
        this.borderRightString = borderRightString;
        return this;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public RuleBatchStylePojo setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
        return this;
    }

    public String getVerticalAlignString() {
        return verticalAlignString;
    }

    public RuleBatchStylePojo setVerticalAlignString(String verticalAlignString) {
        this.verticalAlignString = verticalAlignString;
        return this;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public RuleBatchStylePojo setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
        return this;
    }

    public String getColorString() {
        return colorString;
    }

    public RuleBatchStylePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }

    public String getFontSizeString() {
        return fontSizeString;
    }

    public RuleBatchStylePojo setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
        return this;
    }

    public String getFontWeightString() {
        return fontWeightString;
    }

    public RuleBatchStylePojo setFontWeightString(String fontWeightString) {
        this.fontWeightString = fontWeightString;
        return this;
    }

    public String getPositionString() {
        return positionString;
    }

    public RuleBatchStylePojo setPositionString(String positionString) {
        this.positionString = positionString;
        return this;
    }

    public String getZindexString() {
        return zindexString;
    }

    public RuleBatchStylePojo setZindexString(String zindexString) {
        this.zindexString = zindexString;
        return this;
    }

    public String getLeftString() {
        return leftString;
    }

    public RuleBatchStylePojo setLeftString(String leftString) {
        this.leftString = leftString;
        return this;
    }

    public String getHeightString() {
        return heightString;
    }

    public RuleBatchStylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getCursorString() {
        return cursorString;
    }

    public RuleBatchStylePojo setCursorString(String cursorString) {
        this.cursorString = cursorString;
        return this;
    }
}
