/*
 * Describes one graph node, which Jackson maps to id, text, data, color, nodeShape, opacity, x and
 * y. Links and the root id in RelationGraphDataPojo are also plain strings, so they match a node
 * only by equal text. The numeric fields are Integer wrappers, so an unset value stays null
 * instead of becoming 0.
 */
package kd.epm.eb.common.rule.relation.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;

public class RelationGraphNodePojo {

    /**
     * Serialized as id. The class does nothing to keep ids unique within a node list.
     */
    @JsonProperty(value = "id")
    private String idString;

    /**
     * 显示值
     */
    @JsonProperty(value = "text")
    private String textString;


    /**
     * 数据类型
     */
    @JsonProperty(value = "data")
    private RelationGraphNodeDataPojo relationGraphNodeDataPojo;

    /**
     * Colour is passed through as text with no format check.
     */
    @JsonProperty(value = "color")
    private String colorString;

    /**
     * Shape is a bare Integer code with no enumeration in this class.
     */
    @JsonProperty(value = "nodeShape")
    private Integer nodeShapeInteger;

    /**
     * Being an Integer, it cannot hold a fractional opacity.
     */
    @JsonProperty(value = "opacity")
    private Integer opacityInteger;

    /**
     * The getter names getXaxisInteger and getYaxisInteger match the field names, which lets
     * Jackson join each getter and field under the renamed keys x and y.
     */
    @JsonProperty(value = "x")
    private Integer xaxisInteger;

    @JsonProperty(value = "y")
    private Integer yaxisInteger;


    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getTextString() {
        return textString;
    }

    public void setTextString(String textString) {
        this.textString = textString;
    }

    public RelationGraphNodeDataPojo getRelationGraphNodeDataPojo() {
        return relationGraphNodeDataPojo;
    }

    public void setRelationGraphNodeDataPojo(RelationGraphNodeDataPojo relationGraphNodeDataPojo) {
        this.relationGraphNodeDataPojo = relationGraphNodeDataPojo;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public Integer getNodeShapeInteger() {
        return nodeShapeInteger;
    }

    public void setNodeShapeInteger(Integer nodeShapeInteger) {
        this.nodeShapeInteger = nodeShapeInteger;
    }

    public Integer getOpacityInteger() {
        return opacityInteger;
    }

    public void setOpacityInteger(Integer opacityInteger) {
        this.opacityInteger = opacityInteger;
    }

    public Integer getXaxisInteger() {
        return xaxisInteger;
    }

    public void setXaxisInteger(Integer xaxisInteger) {
        this.xaxisInteger = xaxisInteger;
    }

    public Integer getYaxisInteger() {
        return yaxisInteger;
    }

    public void setYaxisInteger(Integer yaxisInteger) {
        this.yaxisInteger = yaxisInteger;
    }
}
