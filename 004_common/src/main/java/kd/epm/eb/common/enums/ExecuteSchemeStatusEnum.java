/*
 * Holds seven scheme execution states, each with a single-letter number code from "A" to "G" and a
 * name loaded from its bridge. Callers match a stored code by comparing it with getNumber.
 */
package kd.epm.eb.common.enums;

public enum ExecuteSchemeStatusEnum {

    /**
     * Codes follow declaration order, from succeed "A" through prepare "G". Changing a letter
     * changes which constant a stored code matches.
     */
    succeed(new MultiLangEnumBridge("成功", "ExecuteSchemeStatusEnum_0", "epm-eb-common"), "A"),
    fail(new MultiLangEnumBridge("失败", "ExecuteSchemeStatusEnum_1", "epm-eb-common"), "B"),
    cancel(new MultiLangEnumBridge("取消", "ExecuteSchemeStatusEnum_2", "epm-eb-common"), "C"),
    executing(new MultiLangEnumBridge("执行中", "ExecuteSchemeStatusEnum_3", "epm-eb-common"), "D"),
    conflict(new MultiLangEnumBridge("冲突", "ExecuteSchemeStatusEnum_4", "epm-eb-common"), "E"),
    background(new MultiLangEnumBridge("后台执行", "ExecuteSchemeStatusEnum_5", "epm-eb-common"), "F"),
    prepare(new MultiLangEnumBridge("预备", "ExecuteSchemeStatusEnum_6", "epm-eb-common"), "G");

    private MultiLangEnumBridge bridge;
    private String number;

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getNumber() {
        return this.number;
    }

    ExecuteSchemeStatusEnum(MultiLangEnumBridge bridge, String number) {
        this.bridge = bridge;
        this.number = number;
    }
}
