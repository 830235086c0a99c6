/*
 * Maps the two purpose types to string values, each with a label bridge and a description bridge,
 * and getEnumByValue turns a stored value back into a constant. The getters return the bridges
 * unloaded, so callers load the text themselves.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PurposeTypeEnum {
    /**
     * Values run opposite to declaration order: NORMAL is "2" and OPERATION is "1", so ordinal()
     * does not match the value.
     */
    NORMAL ("2", getNormal(), getNormalDesc()),
    OPERATION ("1", getOperation(), getOperationDesc());

    private String value;
    private MultiLangEnumBridge bridge;
    private MultiLangEnumBridge desc;

    PurposeTypeEnum(String value, MultiLangEnumBridge bridge, MultiLangEnumBridge desc) {
        this.value = value;
        this.bridge = bridge;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    private static MultiLangEnumBridge getNormal() {
        return new MultiLangEnumBridge("业务公告", "NoticeTypeEnums_0", "epm_eb_common");
    }

    private static MultiLangEnumBridge getOperation() {
        return new MultiLangEnumBridge("体系运维", "NoticeTypeEnums_1", "epm_eb_common");
    }

    private static MultiLangEnumBridge getNormalDesc() {
        return new MultiLangEnumBridge("业务公告", "NoticeTypeEnums_1", "epm_eb_common");
    }

    private static MultiLangEnumBridge getOperationDesc() {
        return new MultiLangEnumBridge("运维公告", "NoticeTypeEnums_2", "epm_eb_common");
    }

    /**
     * A null value yields null, while an unmatched value such as "3" throws a RuntimeException
     * naming the class and the value.
     */
    public static PurposeTypeEnum getEnumByValue(String value) {
        if (value == null) {
            return null;
        }
        for (PurposeTypeEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        throw new RuntimeException(PurposeTypeEnum.class.getName() + "error value:" + value);
    }
}
