/*
 * Two scheme types, each pairing a localized display label with a numeric type code that is kept
 * as a string.
 */
package kd.epm.eb.business.easupgrade.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum EasSchemeTypeEnum {
    BG(getBg(), "68"),
    BGMD(getBgmd(), "69");

    public final MultiLangEnumBridge bridge;
    /**
     * Held as text ("68", "69"), so comparisons must use string equality, not numeric parsing.
     */
    public final String type;

    private EasSchemeTypeEnum(MultiLangEnumBridge bridge, String type) {
        this.bridge = bridge;
        this.type = type;
    }

    private static MultiLangEnumBridge getBg() {
        return new MultiLangEnumBridge("费用预算", "", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBgmd() {
        return new MultiLangEnumBridge("预算编制平台", "", "epm-eb-common");
    }
}
