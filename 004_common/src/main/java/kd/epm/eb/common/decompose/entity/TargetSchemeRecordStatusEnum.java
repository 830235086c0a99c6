/*
 * Gives a target scheme record's two states, saved and issued, with letter codes "A" and "B"
 * rather than the digit codes the other status enums here use, plus localized labels.
 */
package kd.epm.eb.common.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TargetSchemeRecordStatusEnum {

    SAVE("A", new MultiLangEnumBridge("暂存","TargetSchemeRecordStatusEnum_1","epm-eb-business")),
    ISSUED("B", new MultiLangEnumBridge("下达","TargetSchemeRecordStatusEnum_2","epm-eb-business"));

    private String value;
    private MultiLangEnumBridge bridge;

    TargetSchemeRecordStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

}
