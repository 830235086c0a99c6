/*
 * Gives the state of a whole upgrade record as a stored int code from 1 to 4 with a localized
 * name. Unlike TaskStatus there is no code 0, and an unknown code reads as null, so callers must
 * check for null.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 升级记录状态
 */
public enum UpgradeStatus {
    // 升级中
    ING(1, new MultiLangEnumBridge("升级中", "UpgradeStatus_ING", "epm-eb-business")),
    // 升级成功
    SUCCEED(2, new MultiLangEnumBridge("升级成功", "UpgradeStatus_SUCCEED", "epm-eb-business")),
    // 升级失败
    FAILED(3, new MultiLangEnumBridge("升级失败", "UpgradeStatus_FAILED", "epm-eb-business")),
    // 已回滚
    ROLLBACK(4, new MultiLangEnumBridge("已回滚", "UpgradeStatus_ROLLBACK", "epm-eb-business"));

    /**
     * Stored code 1 to 4; 0 or any other value matches no constant.
     */
    private final int val;

    private final MultiLangEnumBridge bridge;

    UpgradeStatus(int val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.bridge = bridge;
    }

    public int getVal() {
        return val;
    }

    public String getName() {
        // The name is loaded in the current language on each call.
        return bridge.loadKDString();
    }

    /**
     * Returns null for an unknown value.
     */
    public static UpgradeStatus getStatusByVal(int value) {
        for (UpgradeStatus status : values()) {
            if (status.val == value) {
                return status;
            }
        }
        return null;
    }
}
