/*
 * Lists three check behaviours with values "1" to "3" and aliases loaded through multi-language
 * bridges. Both lookups scan values() in declaration order and compare each stored value with
 * equals.
 */
package kd.epm.eb.common.enums;

/**
 * 校验主体行为
 */
public enum ExamineBehaviorEnum {
    FORBID(getFORBID(), "1"),
    POSTIL(getPOSTIL(), "2"),
    HINT(getHINT(), "3");


    private static MultiLangEnumBridge getPOSTIL() {
        return new MultiLangEnumBridge("要求批注说明", "ExamineBehaviorEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHINT() {
        return new MultiLangEnumBridge("仅提示", "ExamineBehaviorEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFORBID() {
        return new MultiLangEnumBridge("禁止提交、上报", "ExamineBehaviorEnum_0", "epm-eb-common");
    }

    private MultiLangEnumBridge alias = null;
    private String value = null;

    ExamineBehaviorEnum(MultiLangEnumBridge alias, String value) {
        this.alias = alias;
        this.value = value;
    }

    /**
     * Returns null when no value matches, including for null input, because
     * getValue().equals(null) is false.
     */
    public static ExamineBehaviorEnum getEnumsByValue(String value) {
        for (ExamineBehaviorEnum enums : ExamineBehaviorEnum.values()) {
            if (enums.getValue().equals(value)) {
                return enums;
            }
        }
        return null;
    }

    /**
     * 获取别名
     */
    public String getAlias() {
        // The alias text is loaded through the bridge on every call.
        return this.alias.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    @Deprecated
    public static String getAliasByValue(String value) {
        for (ExamineBehaviorEnum enums : ExamineBehaviorEnum.values()) {
            if (enums.getValue().equals(value)) {
                return enums.getAlias();
            }
        }
        return "";
    }
}
