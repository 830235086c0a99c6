/*
 * Bean carrying the title, message text and read-only flag for a rule release alert page.
 */
package kd.epm.eb.common.pojo;

public class RuleReleaseAlertPojo {
	//页面标题
	private String pageTitleString;
	//提示信息
	private String messageString;
	//是否只读模式
	private Boolean readOnlyBoolean;
	public String getPageTitleString() {
		return pageTitleString;
	}
	public void setPageTitleString(String pageTitleString) {
		this.pageTitleString = pageTitleString;
	}
	public String getMessageString() {
		return messageString;
	}
	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}
	/**
	 * readOnlyBoolean is a boxed Boolean that stays null until set, so unboxing it in a condition
	 * throws NullPointerException; use Boolean.TRUE.equals to test it.
	 */
	public Boolean getReadOnlyBoolean() {
		return readOnlyBoolean;
	}
	public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
		this.readOnlyBoolean = readOnlyBoolean;
	}
}
