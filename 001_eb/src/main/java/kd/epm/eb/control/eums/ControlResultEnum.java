/*
 * Lists the three outcomes of a budget control check, each with a localized alias, a stored
 * lowercase number and a fixed index. getAlias resolves the display text through
 * MultiLangEnumBridge on each call rather than keeping a ready string.
 */
package kd.epm.eb.control.eums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 预算控制结果
 */
public enum ControlResultEnum {

    BEYOND(new MultiLangEnumBridge("超预算", "ControlResultEnum_Beyond", "epm-eb-business"), "beyond", 0),
    DONTCONTROL(new MultiLangEnumBridge("不控制", "ControlResultEnum_DontControl", "epm-eb-business"), "dontcontrol", 1),
    PASS(new MultiLangEnumBridge("通过", "ControlResultEnum_Pass", "epm-eb-business"), "pass", 2);

    private MultiLangEnumBridge alias;
    private String number;
    private int index;

    ControlResultEnum(MultiLangEnumBridge alias, String number, int index) {
        this.alias = alias;
        this.number = number;
        this.index = index;
    }

    public String getAlias() {
        return alias.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Indexes run 0 to 2 in declaration order, matching ordinal().
     */
    public int getIndex() {
        return index;
    }
}
