/*
 * Holds one context menu item: a selection flag, a value and a type, each with a plain getter and
 * setter.
 */
package kd.epm.eb.common.rule.relation.graph.component;

public class ContextmenuItemComponent {
	/**
	 * A boxed Boolean, so it may be null as well as true or false, and unboxing an unset value
	 * throws.
	 */
	private Boolean			selectedBoolean;//是否选中
	private String			valueString;//值
	private String			typeString;//类型，菱形、实心圆等

	public Boolean getSelectedBoolean() {
		return selectedBoolean;
	}
	public void setSelectedBoolean(Boolean selectedBoolean) {
		this.selectedBoolean = selectedBoolean;
	}
	public String getValueString() {
		return valueString;
	}
	public void setValueString(String valueString) {
		this.valueString = valueString;
	}
	public String getTypeString() {
		return typeString;
	}
	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}
}
