/*
 * Describes a dimension by id, number and name, all nullable fields with plain void setters.
 */
package kd.epm.eb.common.pojo;

public class DimensionPojo {

	/**
	 * A boxed Long, so an id that was never set is null rather than zero.
	 */
	private Long dimensionIdLong;
	
	private String dimensionNumberString;
	
	private String dimensionNameString;

	public Long getDimensionIdLong() {
		return dimensionIdLong;
	}

	public void setDimensionIdLong(Long dimensionIdLong) {
		this.dimensionIdLong = dimensionIdLong;
	}

	public String getDimensionNumberString() {
		return dimensionNumberString;
	}

	public void setDimensionNumberString(String dimensionNumberString) {
		this.dimensionNumberString = dimensionNumberString;
	}

	public String getDimensionNameString() {
		return dimensionNameString;
	}

	public void setDimensionNameString(String dimensionNameString) {
		this.dimensionNameString = dimensionNameString;
	}
}
