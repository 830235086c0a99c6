/*
 * Gives the two states of a task dispatch: saved, with value "0", and dispatched, with value "1".
 * getEnumByValue maps a stored string to its constant and falls back to saved instead of returning
 * null.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 任务下达的状态枚举
 */
public enum TaskDispatchStatusEnum {
    /**
     * 暂存 ==0
     */
    SAVE(getSAVE(), "0"),
    /**
     * 已下达 ==1
     */
    DISPATCHED(getDISPATCHED(), "1");

    private final MultiLangEnumBridge name;
    private final String value;

    TaskDispatchStatusEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    //静态方法
    private static MultiLangEnumBridge getSAVE() {
        return new MultiLangEnumBridge("暂存", "TaskDispatchStatusEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDISPATCHED() {
        return new MultiLangEnumBridge("已下达", "TaskDispatchStatusEnum_1", "epm-eb-common");
    }

    /**
     * Walks values() in declaration order and calls equals on each constant's own value, so null
     * input is handled without an exception. Only "1" yields DISPATCHED. Every other input,
     * including null, returns SAVE.
     */
    public static TaskDispatchStatusEnum getEnumByValue(String value) {
        for (TaskDispatchStatusEnum taskDispatchStatusEnum : TaskDispatchStatusEnum.values()) {
            if (taskDispatchStatusEnum.value.equals(value)) {
                return taskDispatchStatusEnum;
            }
        }
        return SAVE;
    }
}
