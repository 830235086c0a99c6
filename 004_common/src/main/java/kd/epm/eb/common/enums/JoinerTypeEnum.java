/*
 * Lists the joiner characters for separating string parts: none, underscore, minus or dot. Each
 * has an index from "0" to "3" and a display name loaded through its bridge.
 */
package kd.epm.eb.common.enums;

public enum JoinerTypeEnum {
    NO("", new MultiLangEnumBridge("无连接符", "JoinerTypeEnum_01", "epm-eb-common"), "0"),
    UNDER_LINE("_", new MultiLangEnumBridge("下划线", "JoinerTypeEnum_02", "epm-eb-common"), "1"),
    CENTER_LINE("-", new MultiLangEnumBridge("减号", "JoinerTypeEnum_03", "epm-eb-common"), "2"),
    POINT(".", new MultiLangEnumBridge("小数点", "JoinerTypeEnum_04", "epm-eb-common"), "3");

    private String sign = null;
    private MultiLangEnumBridge bridge;
    /**
     * The "0" default is always replaced by the constructor.
     */
    private String index = "0";

    JoinerTypeEnum(String sign, MultiLangEnumBridge bridge, String index) {
        this.sign = sign;
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * For example, "2" returns "-" and "0" returns the empty string, which is distinct from the
     * null returned for an unknown index. A null index throws because equals is called on it.
     */
    public static String getSignByIndex(String index) {
        JoinerTypeEnum[] ft = JoinerTypeEnum.values();
        for (JoinerTypeEnum t : ft) {
            if (index.equals(t.getIndex())) {
                return t.getSign();
            }
        }
        return null;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    public String getSign() {
        return sign;
    }
}
