/*
 * Lists the budget control types, each pairing a localized alias loaded on demand with a lowercase
 * number and a fixed index. valueOfNumber maps a stored number back to its constant by a linear
 * scan over values().
 */
package kd.epm.eb.control.eums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 预算控制类型：占用、执行、不控制
 */
public enum ControlTypeEnum {

    OCCUPATION(new MultiLangEnumBridge("占用", "ControlTypeEnum_Occupation", "epm-eb-business"), "occupation", 0),
    EXECUTE(new MultiLangEnumBridge("执行", "ControlTypeEnum_Execute", "epm-eb-business"), "execute", 1),
    NOTCONTROL(new MultiLangEnumBridge("不控制", "ControlTypeEnum_NotControl", "epm-eb-business"), "notcontrol", 2);

    private MultiLangEnumBridge alias;
    private String number;
    private int index;

    ControlTypeEnum(MultiLangEnumBridge alias, String number, int index) {
        this.alias = alias;
        this.number = number;
        this.index = index;
    }

    public String getAlias() {
        return alias.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns null for a null or unknown number.
     */
    public static ControlTypeEnum valueOfNumber(String value) {
        for (ControlTypeEnum type : ControlTypeEnum.values()) {
            // equals is called on the constant's number, so a null argument simply matches
            // nothing. The match is case-sensitive, so "Execute" gives null, while "execute" gives
            // EXECUTE.
            if (type.getNumber().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
