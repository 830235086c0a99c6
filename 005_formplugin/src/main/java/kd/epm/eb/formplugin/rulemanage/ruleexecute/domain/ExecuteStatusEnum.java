/*
 * Maps each execution status of a case record to its stored string code and a localized display
 * name. getEnumByIndex turns a stored code back into the constant, and getIndex gives the code to
 * write.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 规则执行方案执行记录（eb_executecaserecord）的执行状态；index 是存到 executestatus 字段的值
 */
public enum ExecuteStatusEnum {
    FAILED(new MultiLangEnumBridge("失败", "ExecuteStatusEnum_0", "epm-eb-formplugin"), "0"),
    PARTFAILED(new MultiLangEnumBridge("部分失败", "ExecuteStatusEnum_1", "epm-eb-formplugin"), "1"),
    SUCCESS(new MultiLangEnumBridge("成功", "ExecuteStatusEnum_2", "epm-eb-formplugin"), "2"),
    RUNNING(new MultiLangEnumBridge("执行中", "ExecuteStatusEnum_3", "epm-eb-formplugin"), "3"),
    TASKRUNNING(new MultiLangEnumBridge("任务执行中", "ExecuteStatusEnum_4", "epm-eb-formplugin"), "4"),
    WAITING(new MultiLangEnumBridge("排队中", "ExecuteStatusEnum_5", "epm-eb-formplugin"), "5"),
    CANCEL(new MultiLangEnumBridge("已取消", "ExecuteStatusEnum_6", "epm-eb-formplugin"), "6");

    private final MultiLangEnumBridge bridge;
    private final String index;

    ExecuteStatusEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * 按存储值找状态，找不到时为 null
     */
    public static ExecuteStatusEnum getEnumByIndex(String executestatus) {
        for (ExecuteStatusEnum value : values()) {
            // The comparison runs from the constant's side, so a null or unknown code matches
            // nothing and falls through to null; for example, "9" and null both return null.
            if (value.index.equals(executestatus)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        // The text is resolved through the bridge at call time rather than stored in the constant.
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
