/*
 * Gathers the option settings for the relation graph and maps them through Jackson to camelCase
 * keys such as defaultNodeShape and disableZoom. Besides flat flags and codes, it nests a list of
 * RelationGraphOptionsLayoutsPojo under layouts and one RelationGraphOptionsDefaultLineMarkerPojo
 * under defaultLineMarker, so serializing this object writes both nested types too.
 * RelationGraphModelPojo carries an instance of this class next to the graph data. Every field is
 * a wrapper or reference type and starts null.
 */
package kd.epm.eb.common.rule.relation.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RelationGraphOptionsPojo {

    /**
     * Border width as an Integer. Null means unset, and no range is enforced.
     */
    @JsonProperty(value = "defaultNodeBorderWidth")
    private Integer defaultNodeBorderWidthInteger;

    /**
     * The Boolean flags in this class are three-state: null, true or false. Unboxing a null one
     * throws NullPointerException.
     */
    @JsonProperty(value = "allowSwitchLineShape")
    private Boolean allowSwitchLineShapeBoolean;

    @JsonProperty(value = "allowSwitchJunctionPoint")
    private Boolean allowSwitchJunctionPointBoolean;

    /**
     * An Integer code, the same type as nodeShape on RelationGraphNodePojo. A node's own field is
     * separate and is not filled from this one by anything here.
     */
    @JsonProperty(value = "defaultNodeShape")
    private Integer defaultNodeShapeInteger;

    @JsonProperty(value = "moveToCenterWhenResize")
    private Boolean moveToCenterWhenResizeBoolean;

    /**
     * The line shape is an Integer code while the junction point below is a String, so the two
     * take different kinds of values.
     */
    @JsonProperty(value = "defaultLineShape")
    private Integer defaultLineShapeInteger;

    /**
     * Stored as given, with no check against a fixed set of names; the same holds for the
     * expand-holder position below.
     */
    @JsonProperty(value = "defaultJunctionPoint")
    private String defaultJunctionPointString;

    @JsonProperty(value = "defaultExpandHolderPosition")
    private String defaultExpandHolderPositionString;

    /**
     * The mini view and the name filter are separate flags, and setting one does not imply the
     * other.
     */
    @JsonProperty(value = "allowShowMiniView")
    private Boolean allowShowMiniViewBoolean;

    @JsonProperty(value = "allowShowMiniNameFilter")
    private Boolean allowShowMiniNameFilterBoolean;

    @JsonProperty(value = "defaultShowLineLabel")
    private Boolean defaultShowLineLabelBoolean;

    @JsonProperty(value = "disableZoom")
    private Boolean disableZoomBoolean;

    /**
     * Held by reference, and the getter hands back the same list, so adding to it changes this
     * object's layouts.
     */
    @JsonProperty(value = "layouts")
    private List<RelationGraphOptionsLayoutsPojo> relationGraphOptionsLayoutsPojoList;

    /**
     * A single nested marker rather than a list. It is null when no default marker has been set.
     */
    @JsonProperty(value = "defaultLineMarker")
    private RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo;

    /**
     * Jackson links each getter here to its field through the matching implicit name, then writes
     * the pair under the key from the field's annotation.
     */
    public Integer getDefaultNodeBorderWidthInteger() {
        return defaultNodeBorderWidthInteger;
    }

    public void setDefaultNodeBorderWidthInteger(Integer defaultNodeBorderWidthInteger) {
        this.defaultNodeBorderWidthInteger = defaultNodeBorderWidthInteger;
    }

    public Boolean getAllowSwitchLineShapeBoolean() {
        return allowSwitchLineShapeBoolean;
    }

    public void setAllowSwitchLineShapeBoolean(Boolean allowSwitchLineShapeBoolean) {
        this.allowSwitchLineShapeBoolean = allowSwitchLineShapeBoolean;
    }

    public Boolean getAllowSwitchJunctionPointBoolean() {
        return allowSwitchJunctionPointBoolean;
    }

    public void setAllowSwitchJunctionPointBoolean(Boolean allowSwitchJunctionPointBoolean) {
        this.allowSwitchJunctionPointBoolean = allowSwitchJunctionPointBoolean;
    }

    public Integer getDefaultNodeShapeInteger() {
        return defaultNodeShapeInteger;
    }

    public void setDefaultNodeShapeInteger(Integer defaultNodeShapeInteger) {
        this.defaultNodeShapeInteger = defaultNodeShapeInteger;
    }

    public Boolean getMoveToCenterWhenResizeBoolean() {
        return moveToCenterWhenResizeBoolean;
    }

    public void setMoveToCenterWhenResizeBoolean(Boolean moveToCenterWhenResizeBoolean) {
        this.moveToCenterWhenResizeBoolean = moveToCenterWhenResizeBoolean;
    }

    public Integer getDefaultLineShapeInteger() {
        return defaultLineShapeInteger;
    }

    public void setDefaultLineShapeInteger(Integer defaultLineShapeInteger) {
        this.defaultLineShapeInteger = defaultLineShapeInteger;
    }

    public String getDefaultJunctionPointString() {
        return defaultJunctionPointString;
    }

    public void setDefaultJunctionPointString(String defaultJunctionPointString) {
        this.defaultJunctionPointString = defaultJunctionPointString;
    }

    public String getDefaultExpandHolderPositionString() {
        return defaultExpandHolderPositionString;
    }

    public void setDefaultExpandHolderPositionString(String defaultExpandHolderPositionString) {
        this.defaultExpandHolderPositionString = defaultExpandHolderPositionString;
    }

    public Boolean getAllowShowMiniViewBoolean() {
        return allowShowMiniViewBoolean;
    }

    public void setAllowShowMiniViewBoolean(Boolean allowShowMiniViewBoolean) {
        this.allowShowMiniViewBoolean = allowShowMiniViewBoolean;
    }

    public Boolean getAllowShowMiniNameFilterBoolean() {
        return allowShowMiniNameFilterBoolean;
    }

    public void setAllowShowMiniNameFilterBoolean(Boolean allowShowMiniNameFilterBoolean) {
        this.allowShowMiniNameFilterBoolean = allowShowMiniNameFilterBoolean;
    }

    public Boolean getDefaultShowLineLabelBoolean() {
        return defaultShowLineLabelBoolean;
    }

    public void setDefaultShowLineLabelBoolean(Boolean defaultShowLineLabelBoolean) {
        this.defaultShowLineLabelBoolean = defaultShowLineLabelBoolean;
    }

    public Boolean getDisableZoomBoolean() {
        return disableZoomBoolean;
    }

    public void setDisableZoomBoolean(Boolean disableZoomBoolean) {
        this.disableZoomBoolean = disableZoomBoolean;
    }

    /**
     * Returns null until set, so callers must check it before iterating.
     */
    public List<RelationGraphOptionsLayoutsPojo> getRelationGraphOptionsLayoutsPojoList() {
        return relationGraphOptionsLayoutsPojoList;
    }

    public void setRelationGraphOptionsLayoutsPojoList(List<RelationGraphOptionsLayoutsPojo> relationGraphOptionsLayoutsPojoList) {
        this.relationGraphOptionsLayoutsPojoList = relationGraphOptionsLayoutsPojoList;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo getRelationGraphOptionsDefaultLineMarkerPojo() {
        return relationGraphOptionsDefaultLineMarkerPojo;
    }

    /**
     * Replaces the whole marker object; no field-by-field merge is done.
     */
    public void setRelationGraphOptionsDefaultLineMarkerPojo(RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo) {
        this.relationGraphOptionsDefaultLineMarkerPojo = relationGraphOptionsDefaultLineMarkerPojo;
    }
}
