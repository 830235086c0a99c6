/*
 * Plain serializable bean holding an id string, a front method name, an arbitrary data object and
 * a callback-end method name. It has no logic linking the four fields; under Java serialization,
 * dataObject must itself be serializable.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;

public class InvokeParam implements Serializable {

	private static final long serialVersionUID = -1;
	private String uuidString;
	private String frontMethod;
	private Object dataObject;
	private String callbackEndMethod;
	
	public void setFrontMethod(String frontMethod) {
		this.frontMethod = frontMethod;
	}
	
	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}
	
	public void setCallbackEndMethod(String callbackEndMethod) {
		this.callbackEndMethod = callbackEndMethod;
	}

	public String getFrontMethod() {
		return frontMethod;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public String getCallbackEndMethod() {
		return callbackEndMethod;
	}

	public String getUuidString() {
		return uuidString;
	}

	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}
	
	
}
