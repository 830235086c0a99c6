/*
 * Lists the four plan statuses, each with a string index from "1" to "4" and a localized title;
 * getIndex gives the code and getTitle the text.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PlanStatusEnum {
    WAIT ("1", getWait()),
    EXECUTING("2", getExecuting()),
    CANCEL("3", getCancel()),
    END("4", getEnd());

    /**
     * Indexes are not ordinals: WAIT has ordinal 0 but index "1", so compare by getIndex rather
     * than ordinal().
     */
    PlanStatusEnum(String index, MultiLangEnumBridge title) {
        this.index = index;
        this.title = title;
    }

    private String index;

    private MultiLangEnumBridge title;

    private static MultiLangEnumBridge getWait() {
        return new MultiLangEnumBridge("计划", "PlanStatusEnum_0", "epm_eb_common");
    }

    private static MultiLangEnumBridge getExecuting() {
        return new MultiLangEnumBridge("执行中", "PlanStatusEnum_1", "epm_eb_common");
    }

    private static MultiLangEnumBridge getCancel() {
        return new MultiLangEnumBridge("已撤销", "PlanStatusEnum_2", "epm_eb_common");
    }

    private static MultiLangEnumBridge getEnd() {
        return new MultiLangEnumBridge("完成", "PlanStatusEnum_3", "epm_eb_common");
    }

    public String getIndex() {
        return index;
    }

    /**
     * The title is loaded through the bridge on each call rather than stored as text.
     */
    public String getTitle() {
        return this.title.loadKDString();
    }
}
