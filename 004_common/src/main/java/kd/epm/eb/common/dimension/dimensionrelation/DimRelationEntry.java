/*
 * Records one dimension's place in a relation: the dimension id, optionally its number, and the
 * chosen view and property ids. DimRelation builds these from loaded rows, one per row whose
 * dimension is found.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

public class DimRelationEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long dimensionId;
	private String dimNumber;
	private Long viewId;
	private Long propertyId;

	public DimRelationEntry(Long dimensionId, String dimNumber, Long viewId, Long propertyId) {

		this.dimensionId = dimensionId;
		this.dimNumber = dimNumber;
		this.viewId = viewId;
		this.propertyId = propertyId;
	}

	/**
	 * Leaves dimNumber null. Callers that need the number must call setDimNumber or use the
	 * four-argument constructor.
	 */
	public DimRelationEntry(Long dimensionId,  Long viewId, Long propertyId) {

		this.dimensionId = dimensionId;
		this.viewId = viewId;
		this.propertyId = propertyId;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public Long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(Long propertyId) {
		this.propertyId = propertyId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

}
