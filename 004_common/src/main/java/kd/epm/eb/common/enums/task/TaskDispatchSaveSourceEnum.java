/*
 * Records where a task dispatch save came from: a sub-task, with value "1", or a task package,
 * with value "2". getEnumByValue maps a stored value back to a constant and always returns a
 * non-null result.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 任务下达保存来源
 */
public enum TaskDispatchSaveSourceEnum {
    /**
     * 子任务 ==1
     */
    SUB_TASK(getSUB_TASK(), "1"),
    /**
     * 任务包 ==2
     */
    TASK_PACKAGE(getTASK_PACKAGE(), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    TaskDispatchSaveSourceEnum(MultiLangEnumBridge name, String value) {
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
    private static MultiLangEnumBridge getSUB_TASK() {
        return new MultiLangEnumBridge("子任务", "TaskDispatchSaveSourceEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getTASK_PACKAGE() {
        return new MultiLangEnumBridge("任务包", "TaskDispatchSaveSourceEnum_1", "epm-eb-common");
    }

    /**
     * Returns the constant whose value equals the argument. Any other input, such as "0", an empty
     * string or null, falls through to SUB_TASK. Callers therefore cannot tell an unrecognised
     * source apart from a genuine sub-task.
     */
    public static TaskDispatchSaveSourceEnum getEnumByValue(String value) {
        for (TaskDispatchSaveSourceEnum taskDispatchSaveSourceEnum : TaskDispatchSaveSourceEnum.values()) {
            if (taskDispatchSaveSourceEnum.value.equals(value)) {
                return taskDispatchSaveSourceEnum;
            }
        }
        return SUB_TASK;
    }
}
