/*
 * Describes an alert popup: page title, title, description, message, a display type, a style, an
 * operation type and a parameter to pass back. Every field is a nullable reference and every
 * setter returns void, so an alert is filled in one statement at a time.
 */
package kd.epm.eb.common.pojo;

public class DynamicAlertPojo {
	
	private String pageTitleString;
	
	private String titleString;
	
	private String descriptionString;
	
	private String messageString;
	
	/**
	 * The display type is held as a string rather than an enum, so any text is accepted and none
	 * is checked here.
	 */
	private String showTypeEnumString;
	
	private StylePojo stylePojo;
	
	/**
	 * The operation type is a free string as well, and nothing in this class checks it.
	 */
	private String operationTypeString;
	
	/**
	 * 回传参数
	 */
	private String returnBackParamString;

	public String getPageTitleString() {
		return pageTitleString;
	}

	public void setPageTitleString(String pageTitleString) {
		this.pageTitleString = pageTitleString;
	}

	public String getTitleString() {
		return titleString;
	}

	public void setTitleString(String titleString) {
		this.titleString = titleString;
	}

	public String getDescriptionString() {
		return descriptionString;
	}

	public void setDescriptionString(String descriptionString) {
		this.descriptionString = descriptionString;
	}

	public String getMessageString() {
		return messageString;
	}

	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}

	public String getShowTypeEnumString() {
		return showTypeEnumString;
	}

	public void setShowTypeEnumString(String showTypeEnumString) {
		this.showTypeEnumString = showTypeEnumString;
	}

	public StylePojo getStylePojo() {
		return stylePojo;
	}

	/**
	 * Stores the style by reference, so changes to that object later show through this alert.
	 */
	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}

	public String getOperationTypeString() {
		return operationTypeString;
	}
	
	public void setOperationTypeString(String operationTypeString) {
		this.operationTypeString = operationTypeString;
	}

	public String getReturnBackParamString() {
		return returnBackParamString;
	}

	public void setReturnBackParamString(String returnBackParamString) {
		this.returnBackParamString = returnBackParamString;
	}
}
