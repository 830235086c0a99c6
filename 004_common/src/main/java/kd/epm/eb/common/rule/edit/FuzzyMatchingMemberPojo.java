/*
 * One candidate row in a fuzzy-match list, with uuid, number, name and selected and default flags.
 * Both flags are boxed Booleans, null until set. Unlike most pojos here it does not implement
 * Serializable.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 模糊匹配成员Pojo
 *
 */
public class FuzzyMatchingMemberPojo {
	//uuid
	private String uuidString;
	//选择选中状态
	private Boolean selectedBoolean;
	//编码
	private String numberString;
	//名称
	private String nameString;
	//是否默认
	private Boolean defalutBoolean;

	public String getUuidString() {
		return uuidString;
	}
	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}
	public Boolean getSelectedBoolean() {
		return selectedBoolean;
	}
	public void setSelectedBoolean(Boolean selectedBoolean) {
		this.selectedBoolean = selectedBoolean;
	}
	public String getNumberString() {
		return numberString;
	}
	public void setNumberString(String numberString) {
		this.numberString = numberString;
	}
	public String getNameString() {
		return nameString;
	}
	public void setNameString(String nameString) {
		this.nameString = nameString;
	}
	/**
	 * The getter and setter keep the field's spelling, so renaming any of them changes the
	 * property name seen by reflection-based mapping.
	 */
	public Boolean getDefalutBoolean() {
		return defalutBoolean;
	}
	public void setDefalutBoolean(Boolean defalutBoolean) {
		this.defalutBoolean = defalutBoolean;
	}


}
