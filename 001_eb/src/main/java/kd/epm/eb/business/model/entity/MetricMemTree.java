/*
 * Metric member node that adds version type, data type, aggregation flag, use and decimal-place
 * fields to the shared member tree. When saved through the parent's tree routine, currency and
 * rate data types get 2 decimal places on the converted object, overriding decimalnum.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class MetricMemTree extends AbstractDimensionMemTree {

	private static final long serialVersionUID = 1L;
	
	private String versiontype;
	private String  datatype;
	private String  isagg;
	private String  use;
	/**
	 * Starts at 0 unless set.
	 */
	private int decimalnum = 0;
	
	public MetricMemTree() { }
	
	public MetricMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}
	
	public String getVersiontype() {
		return versiontype;
	}
	
	public void setVersiontype(String versiontype) {
		this.versiontype = versiontype;
	}
	
	public String getDatatype() {
		return datatype;
	}
	
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getIsagg() {
		return isagg;
	}

	public void setIsagg(String isagg) {
		this.isagg = isagg;
	}
	
	public String getUse() {
		return use;
	}
	
	public void setUse(String use) {
		this.use = use;
	}

	public int getDecimalnum() {
		return decimalnum;
	}

	public void setDecimalnum(int decimalnum) {
		this.decimalnum = decimalnum;
	}
}
