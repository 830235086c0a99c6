/*
 * Lists the kinds of input control a custom function item can be rendered as, each carrying only a
 * localized display label built by its own private factory. FunctionItemEnum assigns exactly one
 * of these to every item, for example F7TEXT for ACCOUNT and CHECKBOX for TAXRATECHECK. The label
 * resources live in "epm-eb-common" under keys numbered to follow declaration order.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 自定义函数项类型枚举
 */
public enum FunctionItemTypeEnum {

    F7(getF7()),
    F7TEXT(getF7TEXT()),
    TEXT(getTEXT()),
    CHECKBOX(getCHECKBOX()),
    LABEL(getLABEL()),
    /**
     * NUMBER is labelled as an integer type and kept separate from DECIMAL, which TAXRATE uses.
     */
    NUMBER(getNUMBER()),
    LIST(getLIST()),
    DECIMAL(getDECIMAL()),
    SPECIFIC(getSPECIFIC()),
    ENTITY(getENTITY());

    private MultiLangEnumBridge name;

    /**
     * The bridge is built once per constant when the enum initializes, and is shared by every use
     * of that constant.
     */
    FunctionItemTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    private static MultiLangEnumBridge getF7() {
		return new MultiLangEnumBridge("基础资料", "FunctionItemTypeEnum_0", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getF7TEXT() {
		return new MultiLangEnumBridge("基础资料文本框显示", "FunctionItemTypeEnum_1", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getTEXT() {
		return new MultiLangEnumBridge("文本", "FunctionItemTypeEnum_2", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getCHECKBOX() {
		return new MultiLangEnumBridge("复选框", "FunctionItemTypeEnum_3", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getLABEL() {
		return new MultiLangEnumBridge("标签", "FunctionItemTypeEnum_4", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getNUMBER() {
		return new MultiLangEnumBridge("整数", "FunctionItemTypeEnum_5", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getLIST() {
		return new MultiLangEnumBridge("下拉列表", "FunctionItemTypeEnum_6", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getDECIMAL() {
		return new MultiLangEnumBridge("小数", "FunctionItemTypeEnum_7", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getSPECIFIC() {
		return new MultiLangEnumBridge("特殊类", "FunctionItemTypeEnum_8", "epm-eb-common");
	}
	private static MultiLangEnumBridge getENTITY() {
		return new MultiLangEnumBridge("单据体", "FunctionItemTypeEnum_9", "epm-eb-common");
	}
}
