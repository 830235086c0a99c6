/*
 * Kinds of values in an examine formula: a left or right factor and a left or right value, indexed
 * 1 to 4. Each constant carries a localized label and a pass flag. worse compares indexes and
 * getEnumByIndex maps an index back to a constant.
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 数值类型
 */
public enum ExamineInfoTypeEnum {
    /**
     * 左式因子
     */
    LEFT_DIVISOR(1, getLeftDivisor(), true),
    /**
     * 右式因子
     */
    RIGHT_DIVISOR(2, getRightDivisor(), true),
    /**
     * 左式值
     */
    LEFT_VALUE(3, getLeftValue(), true),
    /**
     * 右式值
     */
    RIGHT_VALUE(4, getRightValue(), true),
            ;

    private final int index;
    private final MultiLangEnumBridge description;
    /**
     * True for all four constants, so isPass never distinguishes them.
     */
    private final boolean pass;

    ExamineInfoTypeEnum(int index, MultiLangEnumBridge bridge, boolean pass) {
        this.index = index;
        this.description = bridge;
        this.pass = pass;
    }

    /**
     * 判断第二个类型的序号是否大于第一个类型
     *
     * @param type1 类型
     * @param type2 类型
     * @return boolean true-坏 false-不坏
     */
    public static boolean worse(ExamineInfoTypeEnum type1, ExamineInfoTypeEnum type2) {
        // This only compares indexes. For example, worse(LEFT_DIVISOR, RIGHT_VALUE) gives 4 > 1,
        // so true. The swapped call is false, and equal types give false.
        return type2.getIndex() > type1.getIndex();
    }

    /**
     * Returns null for any index outside 1 to 4, for example 0.
     */
    public static ExamineInfoTypeEnum getEnumByIndex(int index) {
        ExamineInfoTypeEnum[] statusEnumArr = values();

        for (ExamineInfoTypeEnum statusEnum : statusEnumArr) {
            if (statusEnum.getIndex() == index) {
                return statusEnum;
            }
        }

        return null;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    public boolean isPass() {
        return pass;
    }

    private static MultiLangEnumBridge getLeftDivisor() {
        return new MultiLangEnumBridge("左式因子","ExamineInfoTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getRightDivisor() {
        return new MultiLangEnumBridge("右式因子","ExamineInfoTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getLeftValue() {
        return new MultiLangEnumBridge("左式值","ExamineInfoTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getRightValue() {
        return new MultiLangEnumBridge("右式值","ExamineInfoTypeEnum_4","epm-eb-common");
    }
}
