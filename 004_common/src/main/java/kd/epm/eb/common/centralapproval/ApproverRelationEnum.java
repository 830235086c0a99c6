/*
 * Lists how an approver relates to a person: self, direct superior, indirect superior, same level
 * and direct subordinate. Each constant has an integer code from 0 to 4 and a localized label, and
 * getByValue maps a stored code back to its constant.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ApproverRelationEnum {
    /**
     * Codes run from 0 in declaration order, but getByValue matches on value and not on ordinal,
     * so reordering constants keeps lookups correct.
     */
    ONESELF(getONESELFDesc(),0),
    DIRECT_SUPERIOR(getDIRECT_SUPERIORDesc(), 1),
    INDIRECT_SUPERIOR(getINDIRECT_SUPERIORDesc(), 2),
    SIDE_WAY(getSIDEWAYDesc(), 3),
    DIRECT_SUBORDINATES(getDIRECT_SUBORDINATESDesc(), 4);

    private final MultiLangEnumBridge desc;
    private final int value;

    ApproverRelationEnum(MultiLangEnumBridge desc, int value) {
        this.desc = desc;
        this.value = value;
    }

    /**
     * The label is loaded from the bridge on every call.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public int getValue() {
        return value;
    }

    private static MultiLangEnumBridge getONESELFDesc() {
        return new MultiLangEnumBridge("本人", "ApproverRelationEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDIRECT_SUPERIORDesc() {
        return new MultiLangEnumBridge("直接上级", "ApproverRelationEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getINDIRECT_SUPERIORDesc() {
        return new MultiLangEnumBridge("间接上级", "ApproverRelationEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSIDEWAYDesc() {
        return new MultiLangEnumBridge("平级", "ApproverRelationEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDIRECT_SUBORDINATESDesc() {
        return new MultiLangEnumBridge("直接下级", "ApproverRelationEnum_4", "epm-eb-common");
    }

    /**
     * Linear scan over all five constants; a code outside 0 to 4, such as 5 or -1, returns null.
     */
    public static ApproverRelationEnum getByValue(int value) {
        for (ApproverRelationEnum approverRelationEnum : values()) {
            if (approverRelationEnum.getValue() == value) {
                return approverRelationEnum;
            }
        }
        return null;
    }
}
