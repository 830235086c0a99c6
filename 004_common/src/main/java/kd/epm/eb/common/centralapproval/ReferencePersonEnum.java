/*
 * Lists the four person roles a record can refer to, each pairing a localized label with a
 * lowercase key string returned by getValue.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReferencePersonEnum {

    /**
     * 创建人
     */
    CREATER(getCREATER(), "creater"),

    /**
     * 上报人
     */
    REPORTER(getREPORTER(), "reporter"),

    /**
     * 修改人
     */
    MODIFIER(getMODIFIER(), "modifier"),

    /**
     * 审批人
     */
    AUDITOR(getAUDITOR(), "auditor");

    /**
     * Built once per constant through the private static helpers, which run during enum
     * initialization.
     */
    private final MultiLangEnumBridge desc;
    private final String value;

    ReferencePersonEnum(MultiLangEnumBridge desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    private static MultiLangEnumBridge getCREATER() {
        return new MultiLangEnumBridge("创建人", "", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getREPORTER() {
        return new MultiLangEnumBridge("上报人", "", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMODIFIER() {
        return new MultiLangEnumBridge("修改人", "", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAUDITOR() {
        return new MultiLangEnumBridge("审批人", "", "epm-eb-formplugin");
    }

    /**
     * Calls loadKDString on every use, so the label is resolved when asked rather than fixed when
     * the constant is created.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
