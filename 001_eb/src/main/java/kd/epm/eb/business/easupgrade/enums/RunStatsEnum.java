/*
 * Defines four run states, each pairing a numeric state code with a display name resolved through
 * a MultiLangEnumBridge in the epm-eb-common resource group.
 */
package kd.epm.eb.business.easupgrade.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RunStatsEnum {
    /**
     * State codes are not contiguous (0, 1, 3, 9), so persisted or compared values must use
     * getState rather than ordinal().
     */
    STOP(getStop(), 0), RUN(getRun(), 1), ERROR(getError(), 3), END(getEnd(), 9);
    public final MultiLangEnumBridge bridge;
    public final int state;

    private RunStatsEnum(MultiLangEnumBridge bridge, int state) {
        this.bridge = bridge;
        this.state = state;
    }

    /**
     * Delegates to the bridge on every call; nothing is cached here.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public int getState() {
        return state;
    }

    /**
     * The bridge is built from a default text, a resource key and a resource group.
     */
    private static MultiLangEnumBridge getStop() {
        return new MultiLangEnumBridge("未开始", "RunStatsEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRun() {
        return new MultiLangEnumBridge("运行", "RunStatsEnum_1", "epm-eb-common");
    }

    /**
     * Uses resource key RunStatsEnum_3, matching its state code like the other states.
     */
    private static MultiLangEnumBridge getError() {
        return new MultiLangEnumBridge("异常", "RunStatsEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEnd() {
        return new MultiLangEnumBridge("结束", "RunStatsEnum_9", "epm-eb-common");
    }
}
