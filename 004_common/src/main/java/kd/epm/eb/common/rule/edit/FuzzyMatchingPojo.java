/*
 * State of the fuzzy-match panel: its uuid, whether it is expanded, the candidate rows and their
 * style. StylePojo is used without an import, so it resolves to a type in this same package.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 模糊匹配Pojo
 *
 */
public class FuzzyMatchingPojo {
	//uuid
	private String uuidString;
	//是否展开
	private Boolean showBoolean;
	//展示的具体的成员
	private List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList;
	//展示上的样式
	private StylePojo stylePojo;

	public String getUuidString() {
		return uuidString;
	}
	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}
	public Boolean getShowBoolean() {
		return showBoolean;
	}
	public void setShowBoolean(Boolean showBoolean) {
		this.showBoolean = showBoolean;
	}
	/**
	 * Returns the held list by reference; adding or removing rows through it changes this panel's
	 * state.
	 */
	public List<FuzzyMatchingMemberPojo> getFuzzyMatchingMemberPojoList() {
		return fuzzyMatchingMemberPojoList;
	}
	public void setFuzzyMatchingMemberPojoList(
			List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList) {
		this.fuzzyMatchingMemberPojoList = fuzzyMatchingMemberPojoList;
	}
	public StylePojo getStylePojo() {
		return stylePojo;
	}
	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}
}
