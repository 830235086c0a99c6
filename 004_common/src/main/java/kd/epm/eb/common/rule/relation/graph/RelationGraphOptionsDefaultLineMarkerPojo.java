/*
 * Holds the settings of the default line marker, which Jackson reads and writes as markerWidth,
 * markerHeight, refX, refY and data. The four sizes are Integer wrappers, so any that is left
 * unset stays null. The data value is carried as an uninterpreted string.
 */
package kd.epm.eb.common.rule.relation.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RelationGraphOptionsDefaultLineMarkerPojo {

    @JsonProperty(value = "markerWidth")
    private Integer markerWidthInteger;

    @JsonProperty(value = "markerHeight")
    private Integer markerHeightInteger;

    /**
     * refX and refY are stored apart from the width and height, and nothing requires them to lie
     * within the marker's size.
     */
    @JsonProperty(value = "refX")
    private Integer refXaxisInteger;

    @JsonProperty(value = "refY")
    private Integer refYaxisInteger;

    /**
     * Stored as given, with no parsing or validation.
     */
    @JsonProperty(value = "data")
    private String dataString;


    public Integer getMarkerWidthInteger() {
        return markerWidthInteger;
    }

    public void setMarkerWidthInteger(Integer markerWidthInteger) {
        this.markerWidthInteger = markerWidthInteger;
    }

    public Integer getMarkerHeightInteger() {
        return markerHeightInteger;
    }

    public void setMarkerHeightInteger(Integer markerHeightInteger) {
        this.markerHeightInteger = markerHeightInteger;
    }

    public Integer getRefXaxisInteger() {
        return refXaxisInteger;
    }

    public void setRefXaxisInteger(Integer refXaxisInteger) {
        this.refXaxisInteger = refXaxisInteger;
    }

    public Integer getRefYaxisInteger() {
        return refYaxisInteger;
    }

    public void setRefYaxisInteger(Integer refYaxisInteger) {
        this.refYaxisInteger = refYaxisInteger;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
