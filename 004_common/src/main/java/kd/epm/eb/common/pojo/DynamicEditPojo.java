/*
 * Describes an edit popup: page title, title, message, a display type, a style, a parameter string
 * and an optional maximum input length. Fields start as null and setters return void.
 */
package kd.epm.eb.common.pojo;

public class DynamicEditPojo {
	
	private String pageTitleString;
	
	private String titleString;
	
	private String messageString;
	
	private String showTypeEnumString;
	
	private StylePojo stylePojo;
	
	/**
	 * Free-form parameter text, passed through as is with no parsing in this class.
	 */
	private String paramString;
	
	/**
	 * 最大长度
	 */
	private Integer maxLenthInteger;
	
	

	/**
	 * Returns null when no maximum length was set, so callers must check before unboxing it to an
	 * int.
	 */
	public Integer getMaxLenthInteger() {
		return maxLenthInteger;
	}

	/**
	 * Any value, including zero or a negative number, is stored unchecked.
	 */
	public void setMaxLenthInteger(Integer maxLenthInteger) {
		this.maxLenthInteger = maxLenthInteger;
	}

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

	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}

	public String getParamString() {
		return paramString;
	}

	public void setParamString(String paramString) {
		this.paramString = paramString;
	}
	
}
