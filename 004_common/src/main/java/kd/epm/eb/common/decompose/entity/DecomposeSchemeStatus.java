/*
 * Lists the scheme states with string codes "1" to "3" and localized labels.
 */
package kd.epm.eb.common.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DecomposeSchemeStatus {

    /**
     * Resource key numbers run opposite to the codes (code "1" uses EffStatus_2), so neither can
     * be derived from the other.
     */
    SAVE("1", new MultiLangEnumBridge("暂存", "EffStatus_2", "epm-eb-business")),
    START("2", new MultiLangEnumBridge("分解中", "EffStatus_1", "epm-eb-business")),
    FINISHED("3", new MultiLangEnumBridge("分解完成", "EffStatus_0", "epm-eb-business"));

    private String number;
    private MultiLangEnumBridge bridge;

    DecomposeSchemeStatus(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

}
