/*
 * Gives the two states of a task decomposition: saved, with value "0", and decomposed, with value
 * "1". getEnumByValue converts a stored string back into a constant and never returns null.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 任务分解的状态枚举
 */
public enum TaskDecomposeStatus {
    /**
     * 暂存 ==0
     */
    SAVE(getSAVE(), "0"),
    /**
     * 已分解 ==1
     */
    DECOMPOSED(getDECOMPOSED(), "1");

    private final MultiLangEnumBridge name;
    private final String value;

    TaskDecomposeStatus(MultiLangEnumBridge name, String value) {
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
        return new MultiLangEnumBridge("暂存", "TaskDecomposeStatus_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDECOMPOSED() {
        return new MultiLangEnumBridge("已分解", "TaskDecomposeStatus_1", "epm-eb-common");
    }

    /**
     * Linear scan over values(). Any value that matches neither "0" nor "1", including null, falls
     * through to SAVE, so a bad or missing stored value reads as saved. For example, "1" gives
     * DECOMPOSED and "x" gives SAVE.
     */
    public static TaskDecomposeStatus getEnumByValue(String value) {
        for (TaskDecomposeStatus taskDecomposeStatus : TaskDecomposeStatus.values()) {
            if (taskDecomposeStatus.value.equals(value)) {
                return taskDecomposeStatus;
            }
        }
        return SAVE;
    }
}
