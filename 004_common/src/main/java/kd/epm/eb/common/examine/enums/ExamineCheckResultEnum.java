/*
 * Overall check statuses. Each has a numeric index that ranks it, a localized label, and a pass
 * flag that says whether the status counts as passing. worse compares only the indexes, and
 * getEnumByIndex maps a stored index back to a constant. Because the ranking ignores the flag,
 * Annotation (60, passing) ranks above NoPass (50, failing).
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExamineCheckResultEnum {
    /**
     * 没有关联上勾稽关系
     */
    NoExamine(10, getNoExamine(), true),
    /**
     * 检查通过状态
     */
    Pass(30, getPass(), true),
    /**
     * 检查不通过状态，不影响提交
     */
    NoPassIgnore(40, getNoPassIgnore(), true),
    /**
     * 检查不通过状态，可批注
     */
    NoPassCanAnnotation(45, getNoPassCanAnnotation(), false),

    /**
     * 检查不通过状态
     */
    NoPass(50, getNoPass(), false),

    /**
     * 批注通过状态
     */
    Annotation(60, getAnnotation(), true),

    /**
     * Highest index, so worse treats it as the worst status. It is not passing, and its label
     * comes from a different resource key and project than the other constants.
     */
    OverRange(70, getOverRange(), false),
            ;

    private final int index;
    private final MultiLangEnumBridge description;
    /**
     * Set per constant. NoPassIgnore and Annotation count as passing, while NoPassCanAnnotation,
     * NoPass and OverRange do not.
     */
    private final boolean pass;

    ExamineCheckResultEnum(int index, MultiLangEnumBridge bridge, boolean pass) {
        this.index = index;
        this.description = bridge;
        this.pass = pass;
    }

    /**
     * 判断第二个状态是否比第一个状态更坏
     *
     * @param status1 状态
     * @param status2 状态
     * @return boolean true-坏 false-不坏
     */
    public static boolean worse(ExamineCheckResultEnum status1, ExamineCheckResultEnum status2) {
        // The comparison is strict. worse(Pass, NoPass) gives 50 > 30, so true. worse(NoPass,
        // NoPass) is false. A null argument throws NullPointerException.
        return status2.getIndex() > status1.getIndex();
    }

    /**
     * Linear scan over values(). It returns null for an index no constant has, for example 20.
     */
    public static ExamineCheckResultEnum getEnumByIndex(int index) {
        ExamineCheckResultEnum[] statusEnumArr = values();

        for (ExamineCheckResultEnum statusEnum : statusEnumArr) {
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

    private static MultiLangEnumBridge getNoExamine() {

        return new MultiLangEnumBridge("没有关联上勾稽关系","ExamineCheckResultEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getNoData() {
        return new MultiLangEnumBridge("未匹配到报表数据","ExamineCheckResultEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getPass() {
        return new MultiLangEnumBridge("通过","ExamineCheckResultEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getNoPass() {
        return new MultiLangEnumBridge("不通过","ExamineCheckResultEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getNoPassCanAnnotation() {
        return new MultiLangEnumBridge("不通过(可批注)","ExamineCheckResultEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getNoPassIgnore() {
        return new MultiLangEnumBridge("不通过(不影响提交)","ExamineCheckResultEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getAnnotation() {
        return new MultiLangEnumBridge("批注通过","ExamineCheckResultEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getOverRange() {
        return new MultiLangEnumBridge("勾稽关系检查的数据的大小超出100万，请给勾稽关系的适用范围增加限制","ExamineCheckObj_7","epm-eb-business");
    }
}
