package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * CSS declarations of one selector of the rule batch table. Each field is written under its
 * hyphenated CSS property name; properties left null are not written.
 */
public class RuleBatchStylePojo {

    @JsonProperty(value = "table-layout")
    private String tableLayoutString;

    @JsonProperty(value = "border-left")
    private String borderLeftString;

    @JsonProperty(value = "border-top")
    private String borderTopString;

    @JsonProperty(value = "word-break")
    private String wordBreakString;

    @JsonProperty(value = "visibility")
    private String visibilityString;

    @JsonProperty(value = "width")
    private String widthString;

    @JsonProperty(value = "min-width")
    private String minWidthString;

    @JsonProperty(value = "max-width")
    private String maxWidthString;

    @JsonProperty(value = "padding")
    private String paddingString;

    @JsonProperty(value = "border")
    private String borderString;

    @JsonProperty(value = "border-right")
    private String borderRightString;

    @JsonProperty(value = "border-bottom")
    private String borderBottomString;

    @JsonProperty(value = "vertical-align")
    private String verticalAlignString;

    @JsonProperty(value = "text-align")
    private String textAlignString;

    @JsonProperty(value = "color")
    private String colorString;

    @JsonProperty(value = "font-size")
    private String fontSizeString;

    @JsonProperty(value = "position")
    private String positionString;

    @JsonProperty(value = "z-index")
    private String zindexString;

    @JsonProperty(value = "left")
    private String leftString;

    @JsonProperty(value = "height")
    private String heightString;

    @JsonProperty(value = "cursor")
    private String cursorString;

    public String getTableLayoutString() {
        return tableLayoutString;
    }

    public void setTableLayoutString(String tableLayoutString) {
        this.tableLayoutString = tableLayoutString;
    }

    public String getBorderLeftString() {
        return borderLeftString;
    }

    public void setBorderLeftString(String borderLeftString) {
        this.borderLeftString = borderLeftString;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public void setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
    }

    public String getWordBreakString() {
        return wordBreakString;
    }

    public void setWordBreakString(String wordBreakString) {
        this.wordBreakString = wordBreakString;
    }

    public String getVisibilityString() {
        return visibilityString;
    }

    public void setVisibilityString(String visibilityString) {
        this.visibilityString = visibilityString;
    }

    public String getWidthString() {
        return widthString;
    }

    public void setWidthString(String widthString) {
        this.widthString = widthString;
    }

    public String getMinWidthString() {
        return minWidthString;
    }

    public void setMinWidthString(String minWidthString) {
        this.minWidthString = minWidthString;
    }

    public String getMaxWidthString() {
        return maxWidthString;
    }

    public void setMaxWidthString(String maxWidthString) {
        this.maxWidthString = maxWidthString;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public void setPaddingString(String paddingString) {
        this.paddingString = paddingString;
    }

    public String getBorderString() {
        return borderString;
    }

    public void setBorderString(String borderString) {
        this.borderString = borderString;
    }

    public String getBorderRightString() {
        return borderRightString;
    }

    public void setBorderRightString(String borderRightString) {
        this.borderRightString = borderRightString;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public void setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
    }

    public String getVerticalAlignString() {
        return verticalAlignString;
    }

    public void setVerticalAlignString(String verticalAlignString) {
        this.verticalAlignString = verticalAlignString;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public void setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getFontSizeString() {
        return fontSizeString;
    }

    public void setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
    }

    public String getPositionString() {
        return positionString;
    }

    public void setPositionString(String positionString) {
        this.positionString = positionString;
    }

    public String getZindexString() {
        return zindexString;
    }

    public void setZindexString(String zindexString) {
        this.zindexString = zindexString;
    }

    public String getLeftString() {
        return leftString;
    }

    public void setLeftString(String leftString) {
        this.leftString = leftString;
    }

    public String getHeightString() {
        return heightString;
    }

    public void setHeightString(String heightString) {
        this.heightString = heightString;
    }

    public String getCursorString() {
        return cursorString;
    }

    public void setCursorString(String cursorString) {
        this.cursorString = cursorString;
    }
}
