/*
 * Serializable holder for an execution range's text and its disabled flag. The flag is a boxed
 * Boolean, so it is null until set, and unboxing it without a check throws.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 执行范围
 */
public class ExecuterangePojo implements Serializable {

	private static final long serialVersionUID = -1L;
	//执行范围的 文本框内容
	private String valueString;
	//执行范围是否禁用
	private Boolean disabledBoolean;

	public String getValueString() {
		return valueString;
	}
	public void setValueString(String valueString) {
		this.valueString = valueString;
	}
	public Boolean getDisabledBoolean() {
		return disabledBoolean;
	}
	public void setDisabledBoolean(Boolean disabledBoolean) {
		this.disabledBoolean = disabledBoolean;
	}


}
