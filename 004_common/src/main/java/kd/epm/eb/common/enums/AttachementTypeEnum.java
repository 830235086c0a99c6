/*
 * Tells attachments bound to a cell (value "1") from those bound to a template (value "2"), each
 * with a label bridge.
 */
package kd.epm.eb.common.enums;

public enum AttachementTypeEnum {
	CELL(getCELL(), "1"),
	TEMPLATE(getTEMPLATE(), "2");

	private MultiLangEnumBridge name;
	private String value;

	AttachementTypeEnum(MultiLangEnumBridge name, String value){
		this.name = name;
		this.value = value;
	}

	private static MultiLangEnumBridge getCELL(){
		return new MultiLangEnumBridge("单元格","AttachementTypeEnum_0","epm-eb-common");
	}

	private static MultiLangEnumBridge getTEMPLATE(){
		return new MultiLangEnumBridge("模板","AttachementTypeEnum_1","epm-eb-common");
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return this.name.loadKDString();
	}
}
