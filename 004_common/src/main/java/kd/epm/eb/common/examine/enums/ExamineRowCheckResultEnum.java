/*
 * Result states for a single row, each with an index and a localized label but no pass flag. Pass,
 * NoPass and Annotation reuse the indexes of the same-named overall statuses. True and False give
 * yes or no answers. getEnumByIndex maps a stored index back to a constant.
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExamineRowCheckResultEnum {
    /**
     * 检查通过状态
     */
    Pass(30, getPass()),
    /**
     * 检查不通过状态
     */
    NoPass(50, getNoPass()),

    /**
     * 批注通过状态
     */
    Annotation(60, getAnnotation()),

    /**
     * Indexes 70 and 80 are yes and no answers, not ranked statuses. Index 70 is OverRange in the
     * overall enum.
     */
    True(70, getTrue()),
    False(80, getFalse()),
            ;

    private final int index;
    private final MultiLangEnumBridge description;

    ExamineRowCheckResultEnum(int index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.description = bridge;
    }

    /**
     * Returns null for an unmatched index. For example, 40 exists in ExamineCheckResultEnum but
     * not here.
     */
    public static ExamineRowCheckResultEnum getEnumByIndex(int index) {
        ExamineRowCheckResultEnum[] statusEnumArr = values();

        for (ExamineRowCheckResultEnum statusEnum : statusEnumArr) {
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

    private static MultiLangEnumBridge getPass() {
        return new MultiLangEnumBridge("通过","ExamineRowCheckResultEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getNoPass() {
        return new MultiLangEnumBridge("不通过","ExamineRowCheckResultEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getAnnotation() {
        return new MultiLangEnumBridge("批注通过","ExamineRowCheckResultEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getFalse() {
        return new MultiLangEnumBridge("否","ExamineRowCheckResultEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getTrue() {
        return new MultiLangEnumBridge("是","ExamineRowCheckResultEnum_5","epm-eb-common");
    }
}
