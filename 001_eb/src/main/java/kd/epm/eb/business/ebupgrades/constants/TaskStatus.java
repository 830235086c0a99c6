/*
 * Gives the state of one upgrade task's detail record as a stored int code from 0 to 4 with a
 * localized display name; getStatusByVal turns a stored code back into a constant.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 升级任务（明细记录）状态
 */
public enum TaskStatus {
    // 未执行
    NULL(0, new MultiLangEnumBridge("未执行", "TaskStatus_NULL", "epm-eb-business")),
    // 执行中
    ING(1, new MultiLangEnumBridge("执行中", "TaskStatus_ING", "epm-eb-business")),
    // 执行成功
    SUCCEED(2, new MultiLangEnumBridge("执行成功", "TaskStatus_SUCCEED", "epm-eb-business")),
    // 执行失败
    FAILED(3, new MultiLangEnumBridge("执行失败", "TaskStatus_FAILED", "epm-eb-business")),
    // 已回滚
    ROLLBACK(4, new MultiLangEnumBridge("已回滚", "TaskStatus_ROLLBACK", "epm-eb-business"));

    /**
     * Stored code: 0 not run, 1 running, 2 succeeded, 3 failed, 4 rolled back.
     */
    private final int val;

    private final MultiLangEnumBridge bridge;

    TaskStatus(int val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.bridge = bridge;
    }

    public int getVal() {
        return val;
    }

    public String getName() {
        // The name is loaded in the current language on each call, not when the constant is
        // created.
        return bridge.loadKDString();
    }

    /**
     * An unknown value reads as NULL, a task not yet run.
     */
    public static TaskStatus getStatusByVal(int value) {
        // A linear scan over the five constants; a code such as 7 falls through to the default.
        for (TaskStatus status : values()) {
            if (status.val == value) {
                return status;
            }
        }
        return NULL;
    }
}
