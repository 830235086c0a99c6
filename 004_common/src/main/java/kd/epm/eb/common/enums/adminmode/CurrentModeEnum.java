/*
 * Maps the working modes to string indexes "1" and "2", each with a localized description, plus
 * EMPTYMODE, which carries neither.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum CurrentModeEnum {
    NORMAL ("1", getNormal()),
    ADMIN("2", getAdmin()),
    /**
     * Both fields stay null here, so getIndex returns null and getDesc throws
     * NullPointerException; callers check for EMPTYMODE before asking for the description.
     */
    EMPTYMODE(null, null);

    CurrentModeEnum(String index, MultiLangEnumBridge desc) {
        this.index = index;
        this.desc = desc;
    }

    private String index;

    private MultiLangEnumBridge desc;

    private static MultiLangEnumBridge getNormal() {
        return new MultiLangEnumBridge("编制模式", "CurrentModeEnum_0", "epm_eb_common");
    }

    private static MultiLangEnumBridge getAdmin() {
        return new MultiLangEnumBridge("管理员模式", "CurrentModeEnum_1", "epm_eb_common");
    }

    public String getIndex() {
        return index;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
