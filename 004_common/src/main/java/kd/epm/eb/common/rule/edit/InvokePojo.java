/*
 * Carries one function invocation between front end and back end. The key picks the function. The
 * front-end method name marks first-use initialisation. The raw argument object and the back-end
 * method name let the back end dispatch the call.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 功能函数invoke的POJO
 *
 */
public class InvokePojo implements Serializable {
	private static final long serialVersionUID = -1L;
	//uuid;
	private String uuidString;
	//决定调用哪一个方法存在函数list，例如aggFun
	private String keyString;
	//前台方法名称，初次使用该方法初始化的id
	private String frontMethodNameString;
	//前端调用后端原参数
	private Object endToFrontObject;
	//前端调用后端方法名称，后端通过该参数调用方法
	private String callbackEndMethodNameString;


	public String getUuidString() {
		return uuidString;
	}
	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}
	public String getKeyString() {
		return keyString;
	}
	public void setKeyString(String keyString) {
		this.keyString = keyString;
	}
	public String getFrontMethodNameString() {
		return frontMethodNameString;
	}
	public void setFrontMethodNameString(String frontMethodNameString) {
		this.frontMethodNameString = frontMethodNameString;
	}
	/**
	 * Typed as Object, so any value can be stored. Java serialization of this Serializable class
	 * succeeds only if the stored value is itself serializable, otherwise NotSerializableException
	 * is thrown.
	 */
	public Object getEndToFrontObject() {
		return endToFrontObject;
	}
	public void setEndToFrontObject(Object endToFrontObject) {
		this.endToFrontObject = endToFrontObject;
	}
	public String getCallbackEndMethodNameString() {
		return callbackEndMethodNameString;
	}
	public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
		this.callbackEndMethodNameString = callbackEndMethodNameString;
	}

}
