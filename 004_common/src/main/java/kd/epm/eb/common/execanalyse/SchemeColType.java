/*
 * Lists the two column types, each pairing a multilingual label with a one-letter stored code, and
 * maps a code back to its type.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @ClassName SchemeColType
 **/
public enum SchemeColType {
    PRESET(getPreSet(), "A"),
    FORMULA(getFormula(),"B");


    /**
     * 多语言
     */
    private MultiLangEnumBridge desc = null;
    private String value = null;


    SchemeColType(MultiLangEnumBridge desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    /**
     * The label is resolved through loadKDString on each call.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans values() in declaration order; a code other than A or B, including null, returns null.
     */
    public static SchemeColType getTypeByValue(String value) {
        for (SchemeColType schemeColType : SchemeColType.values()) {
            if (schemeColType.getValue().equals(value)) {
                return schemeColType;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getPreSet() {
        return new MultiLangEnumBridge("预置列", "", "");
    }

    private static MultiLangEnumBridge getFormula() {
        return new MultiLangEnumBridge("公式列", "", "");
    }
}
