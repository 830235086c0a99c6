/*
 * Mutable holder of six Integer position and size values, with plain getters and setters. Unlike
 * the rule pojos in this package it does not implement Serializable. A Serializable object holding
 * a non-null instance of it therefore throws NotSerializableException when written by Java
 * serialization. Every value starts null, and no unit, origin or range is enforced.
 */
package kd.epm.eb.common.rule.edit;

public class SelectionPojo {
    //位置坐标信息
    private Integer actualTopInteger;
    private Integer actualLeftInteger;
    /**
     * The client sizes and the width and height fields below are stored separately. Nothing here
     * keeps one pair consistent with the other.
     */
    private Integer clientWidthInteger;
    private Integer clientHeightInteger;
    private Integer widthInteger;
    private Integer heightInteger;

    /**
     * Returns null when unset. Assigning the result to an int throws NullPointerException in that
     * case.
     */
    public Integer getActualTopInteger() {
        return actualTopInteger;
    }

    public void setActualTopInteger(Integer actualTopInteger) {
        this.actualTopInteger = actualTopInteger;
    }

    public Integer getActualLeftInteger() {
        return actualLeftInteger;
    }

    public void setActualLeftInteger(Integer actualLeftInteger) {
        this.actualLeftInteger = actualLeftInteger;
    }

    public Integer getClientWidthInteger() {
        return clientWidthInteger;
    }

    public void setClientWidthInteger(Integer clientWidthInteger) {
        this.clientWidthInteger = clientWidthInteger;
    }

    public Integer getClientHeightInteger() {
        return clientHeightInteger;
    }

    public void setClientHeightInteger(Integer clientHeightInteger) {
        this.clientHeightInteger = clientHeightInteger;
    }

    public Integer getWidthInteger() {
        return widthInteger;
    }

    public void setWidthInteger(Integer widthInteger) {
        this.widthInteger = widthInteger;
    }

    public Integer getHeightInteger() {
        return heightInteger;
    }

    public void setHeightInteger(Integer heightInteger) {
        this.heightInteger = heightInteger;
    }
}
