/*
 * Describes one layout entry, which Jackson maps to layoutLabel, layoutName, layoutClassName, from
 * and four snake_case size bounds. RelationGraphOptionsPojo keeps a list of these under layouts,
 * so several entries can be supplied at once.
 */
package kd.epm.eb.common.rule.relation.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RelationGraphOptionsLayoutsPojo {

    @JsonProperty(value = "layoutLabel")
    private String layoutLabelString;

    @JsonProperty(value = "layoutName")
    private String layoutNameString;

    @JsonProperty(value = "layoutClassName")
    private String layoutClassNameString;

    /**
     * Shares the JSON key from with RelationGraphLinkPojo, but it is a separate field in a
     * separate class and the two are not linked.
     */
    @JsonProperty(value = "from")
    private String fromString;

    /**
     * These four keys use underscores, unlike the camelCase keys elsewhere, so the annotation
     * values must stay exactly as written if the fields are renamed.
     */
    @JsonProperty(value = "min_per_width")
    private Integer minPerWidthInteger;

    /**
     * No check keeps the minimum at or below the maximum. For example, min_per_width 300 with
     * max_per_width 200 is stored as given, and the height pair is treated the same way.
     */
    @JsonProperty(value = "max_per_width")
    private Integer maxPerWidthInteger;

    @JsonProperty(value = "min_per_height")
    private Integer minPerHeightInteger;

    @JsonProperty(value = "max_per_height")
    private Integer maxPerHeightInteger;


    public String getLayoutLabelString() {
        return layoutLabelString;
    }

    public void setLayoutLabelString(String layoutLabelString) {
        this.layoutLabelString = layoutLabelString;
    }

    public String getLayoutNameString() {
        return layoutNameString;
    }

    public void setLayoutNameString(String layoutNameString) {
        this.layoutNameString = layoutNameString;
    }

    public String getLayoutClassNameString() {
        return layoutClassNameString;
    }

    public void setLayoutClassNameString(String layoutClassNameString) {
        this.layoutClassNameString = layoutClassNameString;
    }

    public String getFromString() {
        return fromString;
    }

    public void setFromString(String fromString) {
        this.fromString = fromString;
    }

    /**
     * Returns null when the bound was never set, so unboxing it into int without a check throws
     * NullPointerException.
     */
    public Integer getMinPerWidthInteger() {
        return minPerWidthInteger;
    }

    public void setMinPerWidthInteger(Integer minPerWidthInteger) {
        this.minPerWidthInteger = minPerWidthInteger;
    }

    public Integer getMaxPerWidthInteger() {
        return maxPerWidthInteger;
    }

    public void setMaxPerWidthInteger(Integer maxPerWidthInteger) {
        this.maxPerWidthInteger = maxPerWidthInteger;
    }

    public Integer getMinPerHeightInteger() {
        return minPerHeightInteger;
    }

    public void setMinPerHeightInteger(Integer minPerHeightInteger) {
        this.minPerHeightInteger = minPerHeightInteger;
    }

    public Integer getMaxPerHeightInteger() {
        return maxPerHeightInteger;
    }

    public void setMaxPerHeightInteger(Integer maxPerHeightInteger) {
        this.maxPerHeightInteger = maxPerHeightInteger;
    }
}
