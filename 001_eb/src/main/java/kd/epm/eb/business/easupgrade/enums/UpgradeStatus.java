/*
 * Upgrade progress states for an item, each with an integer code and a localized label that is
 * returned unresolved through getBridge.
 */
package kd.epm.eb.business.easupgrade.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum UpgradeStatus {
    // 未升级
    NO(1, getNo()),
    // 升级中
    ING(2, getING()),
    // 已升级
    SUCCEED(3, getSUCCEED()),
    // 升级失败
    FAILED(4, getFAILED()),
    // 待升级
    WAIT(5, getWAIT());

    /**
     * Codes run from 1 to 5, one above ordinal(). No lookup by code is defined here, so a caller
     * turning a stored number back into a constant must scan values() and handle a missing match.
     */
    public final int val;

    public final MultiLangEnumBridge bridge;

    public int getVal() {
        return val;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    private UpgradeStatus(int val, MultiLangEnumBridge bridge) {
        // Binds by position: the code first, then the label bridge built by the matching private
        // factory.
        this.val = val;
        this.bridge = bridge;
    }

    // 未升级
    private static MultiLangEnumBridge getNo() {
        return new MultiLangEnumBridge("未升级", "UpgradeStatus_0", "epm-eb-business");
    }

    // 升级中
    private static MultiLangEnumBridge getING() {
        return new MultiLangEnumBridge("升级中", "UpgradeStatus_1", "epm-eb-business");
    }

    // 已升级
    private static MultiLangEnumBridge getSUCCEED() {
        return new MultiLangEnumBridge("已升级", "UpgradeStatus_2", "epm-eb-business");
    }

    // 升级失败
    private static MultiLangEnumBridge getFAILED() {
        return new MultiLangEnumBridge("升级失败", "UpgradeStatus_3", "epm-eb-business");
    }

    // 等待中
    private static MultiLangEnumBridge getWAIT() {
        return new MultiLangEnumBridge("等待中", "UpgradeStatus_4", "epm-eb-business");
    }
}
