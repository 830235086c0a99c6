/*
 * Lists the comparison operators a rule can use, each with an integer code from 0 to 7 in
 * declaration order and a localized label. The two static lookups scan values() to turn a label
 * into its code or a code into its label, and return null when none matches.
 */
package kd.epm.eb.spread.command.rule.typeenum;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ComparisonOperatorsEnum {
    equalsTo(0, getEqualsTo()),
    notEqualsTo(1, getNotEqualsTo()),
    greaterThan(2, getGreaterThan()),
    greaterThanOrEqualsTo(3, getGreaterThanOrEqualsTo()),
    lessThan(4, getLessThan()),
    lessThanOrEqualsTo(5, getLessThanOrEqualsTo()),
    between(6, getBetween()),
    notBetween(7, getNotBetween());

    private Integer value;
    private MultiLangEnumBridge name;

    ComparisonOperatorsEnum(Integer value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares against the label text returned at the time of the call. For example, the label of
     * greaterThan returns 2, and an unmatched name returns null.
     */
    public static Integer getValue(String name) {
        for (ComparisonOperatorsEnum value : values()) {
            if (value.getName().equals(name)) {
                return value.getValue();
            }
        }
        return null;
    }
    /**
     * getName(6) returns the label of between. A null or out-of-range code such as 8 matches
     * nothing and gives null.
     */
    public static String getName(Integer value) {
        for (ComparisonOperatorsEnum comparisonOperatorsEnum : values()) {
            if (comparisonOperatorsEnum.getValue().equals(value)) {
                return comparisonOperatorsEnum.getName();
            }
        }
        return null;
    }
    /**
     * Like the other factories, this is a static method, so it can be called while the enum
     * constants are still being created. Each resource key ends in the same number as its
     * constant's code.
     */
    private static MultiLangEnumBridge getEqualsTo() {
        return new MultiLangEnumBridge("等于", "ComparisonOperatorsEnum_0", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getNotEqualsTo() {
        return new MultiLangEnumBridge("不等于", "ComparisonOperatorsEnum_1", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getGreaterThan() {
        return new MultiLangEnumBridge("大于", "ComparisonOperatorsEnum_2", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getGreaterThanOrEqualsTo() {
        return new MultiLangEnumBridge("大于等于", "ComparisonOperatorsEnum_3", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getLessThan() {
        return new MultiLangEnumBridge("小于", "ComparisonOperatorsEnum_4", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getLessThanOrEqualsTo() {
        return new MultiLangEnumBridge("小于等于", "ComparisonOperatorsEnum_5", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getBetween() {
        return new MultiLangEnumBridge("包含", "ComparisonOperatorsEnum_6", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getNotBetween() {
        return new MultiLangEnumBridge("不包含", "ComparisonOperatorsEnum_7", "epm-eb-spread");
    }

}
