/*
 * Lists the field types a template column can report. Each constant pairs a localized label with a
 * fixed integer code. The labels come from private static factory methods that run once, when the
 * constants are created, and getName resolves the text through that bridge on every call.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FieldTypeEnum {

	/**
	 * Codes run from 1 to 10 in declaration order, so a code is the ordinal plus one: NumberField
	 * has ordinal 1 and value 2, and ordinal() cannot stand in for getValue().
	 */
	TextField(getTextField(), 1),
	NumberField(getNumberField(), 2),
	IntField(getIntField(), 3),
	EnumField(getEnumField(), 4),
	BaseDataField(getBaseDataField(), 5),
	LongText(getLongText(), 6),
	/**
	 * In expressions inside this enum, the simple names Boolean and Date resolve to these
	 * constants, not to java.lang.Boolean or a date class.
	 */
	Boolean(getBoolean(), 7),
	Date(getDate(), 8),
	DateTime(getDateTime(), 9),
	MulBaseDataField(getMulBaseDataField(), 10);
	
	
	private MultiLangEnumBridge name;
	private int value;
	
	private FieldTypeEnum(MultiLangEnumBridge name, int value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Asks the bridge for the label on each call instead of storing a String, so the text is not
	 * fixed when the enum loads.
	 */
	public String getName() {
		return name.loadKDString();
	}
	
	public int getValue() {
		return value;
	}
	
	private static MultiLangEnumBridge getTextField() {
		return new MultiLangEnumBridge("文本字段", "FieldTypeEnum_1", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getNumberField() {
		return new MultiLangEnumBridge("数量字段", "FieldTypeEnum_2", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getIntField() {
		return new MultiLangEnumBridge("整型字段", "FieldTypeEnum_3", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getEnumField() {
		return new MultiLangEnumBridge("枚举字段", "FieldTypeEnum_4", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getBaseDataField() {
		return new MultiLangEnumBridge("基础资料字段", "FieldTypeEnum_5", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getLongText() {
		return new MultiLangEnumBridge("大文本字段", "FieldTypeEnum_6", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getBoolean() {
		return new MultiLangEnumBridge("复选框字段", "FieldTypeEnum_7", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDate() {
		return new MultiLangEnumBridge("日期字段", "FieldTypeEnum_8", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDateTime() {
		return new MultiLangEnumBridge("时间字段", "FieldTypeEnum_9", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getMulBaseDataField() {
		return new MultiLangEnumBridge("多选基础资料字段", "FieldTypeEnum_10", "epm-eb-common");
	}
}
