/*
 * Unchecked exception whose only content is a DynamicAlertPojo; neither constructor passes a
 * message or cause to the superclass.
 */
package kd.epm.eb.common.pojo;

public class DynamicAlertException extends RuntimeException{
	
	
	private static final long serialVersionUID = -1L;
	
	private DynamicAlertPojo dynamicAlertPojo;

	/**
	 * Leaves the payload null until setDynamicAlertPojo is called.
	 */
	public DynamicAlertException() {
		super();
	}

	public DynamicAlertException(DynamicAlertPojo dynamicAlertPojo) {
		super();
		this.dynamicAlertPojo = dynamicAlertPojo;
	}

	public DynamicAlertPojo getDynamicAlertPojo() {
		return dynamicAlertPojo;
	}

	public void setDynamicAlertPojo(DynamicAlertPojo dynamicAlertPojo) {
		this.dynamicAlertPojo = dynamicAlertPojo;
	}

}
