/*
 * Lists the decompose agents, each with a string code from "1" to "4" and a multi-language label.
 */
package kd.epm.eb.common.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DecomposeAgentEnum {

    INPUT("1", new MultiLangEnumBridge("录入值","DecomposeAgentEnum_1","epm-eb-business")),
    RATIO("2", new MultiLangEnumBridge("录入比例","DecomposeAgentEnum_2","epm-eb-business")),
    LAST_PERIOD("3", new MultiLangEnumBridge("上年同期实际","DecomposeAgentEnum_3","epm-eb-business")),
    AVG("4", new MultiLangEnumBridge("平均分解","DecomposeAgentEnum_4","epm-eb-business"));

    private String value;
    private MultiLangEnumBridge bridge;

    DecomposeAgentEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolves the label through the bridge on each call; there is no lookup from code to
     * constant, so callers compare stored codes against getValue.
     */
    public String getName() {
        return bridge.loadKDString();
    }

}
