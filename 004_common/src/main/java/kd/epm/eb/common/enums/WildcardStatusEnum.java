/*
 * Pairs the two wildcard states with a localized label and a string index, "0" for none and "1"
 * for present; getName loads the label through the bridge on every call, and getIndex returns the
 * stored code.
 */
package kd.epm.eb.common.enums;

public enum  WildcardStatusEnum {

    NONE_WILDCARD(getNONE_WILDCARD(), "0"),
    HAVE_WILDCARD(getHAVE_WILDCARD(), "1");

    public final MultiLangEnumBridge name;
    public final String index;

    WildcardStatusEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return this.index;
    }

    private static MultiLangEnumBridge getHAVE_WILDCARD() {
        return new MultiLangEnumBridge("有通配符", "WildcardStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNONE_WILDCARD() {
        return new MultiLangEnumBridge("无通配符", "WildcardStatusEnum_1", "epm-eb-common");
    }

}
