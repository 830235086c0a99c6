/*
 * Bundles what one relation-graph view is built from: the options, the graph data, focus ids,
 * titles, an HTML info string, behaviour flags, an action object and a map of string parameters.
 * Every setter returns this, so a model can be built in one chained expression such as new
 * RelationGraphModelPojo().setTitleString(t).setRelationGraphDataPojo(d). No field carries a
 * Jackson annotation, unlike the node, link and data classes. No method checks one field against
 * another.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.util.Map;

import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;

/**
 * All fields start null and nothing is initialised here, so any reader of a getter must cope with
 * null.
 */
public class RelationGraphModelPojo {
    private RelationGraphOptionsPojo relationGraphOptionsPojo;
    private RelationGraphDataPojo relationGraphDataPojo;
    /**
     * Kept as a plain string, and nothing here checks that it names a node in either data object.
     */
    private String focusNodeIdString;
    private RelationGraphShowBoxParent relationGraphShowBoxParent;
    /**
     * A second RelationGraphDataPojo reference, separate from relationGraphDataPojo. The two may
     * point at the same instance or at different ones, and setting one never touches the other.
     */
    private RelationGraphDataPojo fullRelationGraphDataPojo;
    private RelationGraphActionPojo relationGraphActionPojo;
    private String titleString;
    private String graphTitleString;
    /**
     * Stored and returned by reference, not copied, so later edits to the caller's map show
     * through this model.
     */
    private Map<String, String> customParamMap;
    /**
     * Holds the text exactly as given; nothing here escapes or checks it.
     */
    private String infoHtmlString;
    /**
     * This flag and the two below are Boolean wrappers, so null stays distinct from false.
     * Unboxing an unset one throws NullPointerException.
     */
    private Boolean clickToExpandBoolean;
    private Boolean disableContextmenuBoolean;
    private Boolean enableCloseNodeBoolean;
    /**
     * 高亮单元的id
     */
    private String focusCellIdString;


    public RelationGraphOptionsPojo getRelationGraphOptionsPojo() {
        return relationGraphOptionsPojo;
    }

    /**
     * Returns this rather than void, which allows chained building. Every setter in the class
     * follows the same pattern.
     */
    public RelationGraphModelPojo setRelationGraphOptionsPojo(RelationGraphOptionsPojo relationGraphOptionsPojo) {
        this.relationGraphOptionsPojo = relationGraphOptionsPojo;
        return this;
    }

    public RelationGraphDataPojo getRelationGraphDataPojo() {
        return relationGraphDataPojo;
    }

    public RelationGraphModelPojo setRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        this.relationGraphDataPojo = relationGraphDataPojo;
        return this;
    }

    public String getFocusNodeIdString() {
        return focusNodeIdString;
    }

    public RelationGraphModelPojo setFocusNodeIdString(String focusNodeIdString) {
        this.focusNodeIdString = focusNodeIdString;
        return this;
    }

    public RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        return relationGraphShowBoxParent;
    }

    public RelationGraphModelPojo setRelationGraphShowBoxParent(RelationGraphShowBoxParent relationGraphShowBoxParent) {
        this.relationGraphShowBoxParent = relationGraphShowBoxParent;
        return this;
    }

    public RelationGraphDataPojo getFullRelationGraphDataPojo() {
        return fullRelationGraphDataPojo;
    }

    /**
     * Replaces only the full data reference and leaves relationGraphDataPojo as it was.
     */
    public RelationGraphModelPojo setFullRelationGraphDataPojo(RelationGraphDataPojo fullRelationGraphDataPojo) {
        this.fullRelationGraphDataPojo = fullRelationGraphDataPojo;
        return this;
    }

    public RelationGraphActionPojo getRelationGraphActionPojo() {
        return relationGraphActionPojo;
    }

    public RelationGraphModelPojo setRelationGraphActionPojo(RelationGraphActionPojo relationGraphActionPojo) {
        this.relationGraphActionPojo = relationGraphActionPojo;
        return this;
    }

    public String getTitleString() {
        return titleString;
    }

    public RelationGraphModelPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public String getGraphTitleString() {
        return graphTitleString;
    }

    public RelationGraphModelPojo setGraphTitleString(String graphTitleString) {
        this.graphTitleString = graphTitleString;
        return this;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }

    /**
     * Keeps the given map object itself, so the caller and this model share it.
     */
    public RelationGraphModelPojo setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
        return this;
    }

    public String getInfoHtmlString() {
        return infoHtmlString;
    }

    public RelationGraphModelPojo setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
        return this;
    }

    public Boolean getClickToExpandBoolean() {
        return clickToExpandBoolean;
    }

    public RelationGraphModelPojo setClickToExpandBoolean(Boolean clickToExpandBoolean) {
        this.clickToExpandBoolean = clickToExpandBoolean;
        return this;
    }

    public Boolean getDisableContextmenuBoolean() {
        return disableContextmenuBoolean;
    }

    public RelationGraphModelPojo setDisableContextmenuBoolean(Boolean disableContextmenuBoolean) {
        this.disableContextmenuBoolean = disableContextmenuBoolean;
        return this;
    }

    public Boolean getEnableCloseNodeBoolean() {
        return enableCloseNodeBoolean;
    }

    public RelationGraphModelPojo setEnableCloseNodeBoolean(Boolean enableCloseNodeBoolean) {
        this.enableCloseNodeBoolean = enableCloseNodeBoolean;
        return this;
    }

    /**
     * The cell id is separate from focusNodeIdString, and setting one does not clear or change the
     * other.
     */
    public String getFocusCellIdString() {
        return focusCellIdString;
    }

    public RelationGraphModelPojo setFocusCellIdString(String focusCellIdString) {
        this.focusCellIdString = focusCellIdString;
        return this;
    }
}
