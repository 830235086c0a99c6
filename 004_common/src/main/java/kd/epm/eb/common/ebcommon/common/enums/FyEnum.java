/*
 * Gives the two fiscal-year choices, last year with index "0" and current year with index "1",
 * each with a multilingual label; getValue turns an index back into its label.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 会计年度枚举
 */
public enum FyEnum {
    PRE(getLastYearStr(), "0"),
    CURRENT(getCurrentYearStr(), "1")
    ;


    private MultiLangEnumBridge name;
    private String index;

    FyEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns the label of the constant whose index matches and falls back to the current-year
     * label for any other value, e.g. "2" gives CURRENT's label; index must not be null.
     */
    public static String getValue(String index) {
        FyEnum[] ft = FyEnum.values();
        for (FyEnum t : ft) {
            if (index.equals(t.getIndex()) ) {
                return t.getName();
            }
        }
        return CURRENT.getName();
    }

    private static MultiLangEnumBridge getLastYearStr() {
        return new MultiLangEnumBridge("上年", "FyEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrentYearStr() {
        return new MultiLangEnumBridge("当年", "FyEnum_1","epm-eb-common");
    }
}
