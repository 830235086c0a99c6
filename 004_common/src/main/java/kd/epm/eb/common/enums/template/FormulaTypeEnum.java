/*
 * Enumerates four formula types for default dimension members. Each one pairs a localizable
 * description with a code string from "1" to "4". getTypeByNumber maps a stored code back to its
 * constant.
 */
package kd.epm.eb.common.enums.template;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 默认维值公式类型
 */
public enum FormulaTypeEnum {
    ENTITY( getEntity(), "1"),
    BUDGET( getBudget(), "2"),
    UNIT(getUnit(), "3"),
    VERSION(getVersion(), "4");
    private final MultiLangEnumBridge desc;
    private final String number;

    FormulaTypeEnum(MultiLangEnumBridge desc, String number) {
        this.desc = desc;
        this.number = number;
    }

    /**
     * Resolves the text through the bridge on every call; no resolved string is kept in the
     * constant.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants in declaration order and compares codes exactly, so "3" returns UNIT. "
     * 3", an unknown code and null all fall through and return null.
     */
    public static FormulaTypeEnum getTypeByNumber(String number) {
        for (FormulaTypeEnum value : FormulaTypeEnum.values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge("编制单位", "FormulaTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算期间", "FormulaTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUnit() {
        return new MultiLangEnumBridge("金额单位", "FormulaTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getVersion() {
        return new MultiLangEnumBridge("预算版本", "FormulaTypeEnum_3", "epm-eb-common");
    }
}
