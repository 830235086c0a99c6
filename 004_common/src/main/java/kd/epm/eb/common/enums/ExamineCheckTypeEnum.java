/*
 * Lists the comparison modes: ABSOLUTE_VALUE "A", RELATIVE_VALUE "B" and NONE "C". They can be
 * looked up by value string.
 */
package kd.epm.eb.common.enums;

/**
 * 比较方式
 */
public enum ExamineCheckTypeEnum {

    ABSOLUTE_VALUE(getABSOLUTE_VALUE(), "A"),
    RELATIVE_VALUE(getRELATIVE_VALUE(), "B"),
    /**
     * NONE carries no alias bridge, so getAlias must not be called on it, because it would
     * dereference null.
     */
    NONE(null, "C"),
    ;

    private static MultiLangEnumBridge getRELATIVE_VALUE() {
        return new MultiLangEnumBridge("相对值", "ExamineCheckTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getABSOLUTE_VALUE() {
        return new MultiLangEnumBridge("绝对值", "ExamineCheckTypeEnum_0", "epm-eb-common");
    }

    private MultiLangEnumBridge alias = null;
    private String value = null;

    ExamineCheckTypeEnum(MultiLangEnumBridge alias, String value) {
        this.alias = alias;
        this.value = value;
    }

    /**
     * Scans constants in declaration order. An unmatched or null value yields null rather than an
     * exception, unlike the strict lookups in sibling enums.
     */
    public static ExamineCheckTypeEnum getEnumsByValue(String value) {
        for (ExamineCheckTypeEnum examineCheckTypeEnum : ExamineCheckTypeEnum.values()) {
            if (examineCheckTypeEnum.getValue().equals(value)) {
                return examineCheckTypeEnum;
            }
        }
        return null;
    }


    /**
     * 获取别名
     */
    public String getAlias() {
        return this.alias.loadKDString();
    }

    public String getValue() {
        return value;
    }

}
