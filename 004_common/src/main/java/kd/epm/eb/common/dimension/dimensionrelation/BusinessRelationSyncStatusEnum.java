/*
 * Maps each business relation sync status to a short code and a localized display name. Callers
 * store or compare the code through getNumber, show text through getName, and turn a stored code
 * back into text with getNameByNumber.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum BusinessRelationSyncStatusEnum  {

    SYNC("1", new MultiLangEnumBridge("同步中", "BusinessRelationSyncStatusEnum_1", "epm-eb-common")),
    SUCCESS("2", new MultiLangEnumBridge("成功", "BusinessRelationSyncStatusEnum_2", "epm-eb-common")),
    FAIL("3", new MultiLangEnumBridge("失败", "BusinessRelationSyncStatusEnum_3", "epm-eb-common")),
    PART_SUCCESS("4", new MultiLangEnumBridge("部分成功", "BusinessRelationSyncStatusEnum_4", "epm-eb-common"));

    private String number;
    private MultiLangEnumBridge bridge;

    BusinessRelationSyncStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Scans the constants in declaration order and returns null when no code matches. A null
     * argument also gives null, because each constant's code is the receiver of equals.
     */
    public static String getNameByNumber(String number) {
        BusinessRelationSyncStatusEnum[] values = BusinessRelationSyncStatusEnum.values();
        for (BusinessRelationSyncStatusEnum value : values) {
            if (value.number.equals(number)) {
                return value.bridge.loadKDString();
            }
        }
        return null;
    }
}
