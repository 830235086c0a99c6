/*
 * Task states with codes 0 to 2 and multilingual labels; DecDimensionUtil stores WAIT's code in
 * each new DecDimension.
 */
package kd.epm.eb.common.decompose;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 下达状态
 *
 */
public enum TaskStatus {

    WAIT(0, getWaitCn()),
    START(1, getStartCn()),
    /**
     * DONE's label reads "issued" rather than "decomposed", unlike DecomposeStatus.DONE.
     */
    DONE(2, getDoneCn());

    private final int value;
    private final MultiLangEnumBridge text;

    private static MultiLangEnumBridge getCancelCn() {
        return new MultiLangEnumBridge("已取消", "TaskStatus_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getWaitCn() {
        return new MultiLangEnumBridge("待分解", "TaskStatus_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getStartCn() {
        return new MultiLangEnumBridge("分解中", "TaskStatus_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDoneCn() {
        return new MultiLangEnumBridge("已下达", "TaskStatus_4", "epm-eb-common");
    }

    TaskStatus(int value, MultiLangEnumBridge text) {
        this.value = value;
        this.text = text;
    }


    public Integer getValue() {
        return this.value;
    }

    public String getText() {
        return this.text.loadKDString();
    }

  // 根据value获取 description 文本
    public static String getTextByValue(Integer value) {
        // 按照顺序迭代枚举常量
        for (TaskStatus effStatus : TaskStatus.values()) {
            // 检查当前枚举常量的 value 是否与输入的 value 匹配
            if (effStatus.value == value) {
                // The == compares the int field with the Integer argument by unboxing it, so a
                // null argument throws NullPointerException. An unmatched code returns null.
                return (effStatus.getText());
            }
        }
        // 如果没有匹配到的枚举常量，则返回 null
        return null;
    }
}
