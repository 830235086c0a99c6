/*
 * Defines two management roles, each with a string type code ("0" or "1") and a localized label.
 */
package kd.epm.eb.common.enums;

public enum ManageTypeEnum {

	CREATER("0", new MultiLangEnumBridge("创建人", "ManageTypeEnum_0", "epm-eb-common")),
	MANAGER("1", new MultiLangEnumBridge("管理员", "ManageTypeEnum_1", "epm-eb-common")),
	;
	
	private String type;
	private MultiLangEnumBridge bridge;
	
	ManageTypeEnum(final String type, final MultiLangEnumBridge bridge) {
		this.type = type;
		this.bridge = bridge;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Changes the code stored on the constant itself, so every later getType call sees the new
	 * value.
	 */
	public void setType(final String type) {
		this.type = type;
	}
	
	public String getValue() {
		return bridge.loadKDString();
	}
	
	/**
	 * Hands the text to the bridge's setDescription rather than keeping it on the enum.
	 */
	public void setValue(final String value) {
		this.bridge.setDescription(value);
	}
	
}
