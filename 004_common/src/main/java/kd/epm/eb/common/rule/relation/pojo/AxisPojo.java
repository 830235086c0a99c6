/*
 * Holds the id, width, height and x and y coordinates of one graph element; tree entries and
 * action positions keep these to place elements.
 */
package kd.epm.eb.common.rule.relation.pojo;

public class AxisPojo {
	private String				idString;
	/**
	 * All sizes and coordinates are boxed Integers, so each may be null when unset and must be
	 * checked before arithmetic.
	 */
	private Integer				widthInteger;
	private Integer				heightInteger;
	private Integer				xaxisInteger;
	private Integer				yaxisInteger;
	public String getIdString() {
		return idString;
	}
	public void setIdString(String idString) {
		this.idString = idString;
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
