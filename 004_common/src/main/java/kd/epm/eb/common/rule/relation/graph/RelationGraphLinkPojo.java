/*
 * Describes one arrow between two nodes, which Jackson writes as from, to, text, color and isHide.
 * The ends are plain strings, so a link matches a node only by equal text.
 */
package kd.epm.eb.common.rule.relation.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * @description 箭头
 */
public class RelationGraphLinkPojo {

    /**
     * 起点
     */
    @JsonProperty(value = "from")
    private String fromString;

    /**
     * 终点
     */
    @JsonProperty(value = "to")
    private String toString;

    /**
     * 文字
     */
    @JsonProperty(value = "text")
    private String textString;

    /**
     * Written to JSON as color rather than under the field's own name, and it stays null if never
     * set.
     */
    @JsonProperty(value = "color")
    private String lineColorString;

    /**
     * 是否隐藏
     */
    @JsonProperty(value = "isHide")
    private Boolean hideBoolean;


    public String getFromString() {
        return fromString;
    }

    public void setFromString(String fromString) {
        this.fromString = fromString;
    }

    /**
     * The field is named toString, which Java keeps apart from Object.toString() because fields
     * and methods have separate names. This getter reads the field, not the object's text form.
     */
    public String getToString() {
        return toString;
    }

    public void setToString(String toString) {
        this.toString = toString;
    }

    public String getTextString() {
        return textString;
    }

    public void setTextString(String textString) {
        this.textString = textString;
    }

    public String getLineColorString() {
        return lineColorString;
    }

    public void setLineColorString(String lineColorString) {
        this.lineColorString = lineColorString;
    }

    /**
     * A Boolean wrapper, so null, true and false are three distinct states. Unboxing a null result
     * into boolean throws NullPointerException.
     */
    public Boolean getHideBoolean() {
        return hideBoolean;
    }

    public void setHideBoolean(Boolean hideBoolean) {
        this.hideBoolean = hideBoolean;
    }
}
