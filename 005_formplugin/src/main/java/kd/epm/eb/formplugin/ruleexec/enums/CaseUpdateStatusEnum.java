/*
 * Defines the update states of a rule case. Each state pairs a one-letter stored code with a
 * localized display name, and getStatusByCode turns a stored code back into a constant, falling
 * back to NONE.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum CaseUpdateStatusEnum {
    NONE("A", getNONE()),
    STAGING("B", getSTAGING()),
    UPDATE_WAIT("C", getUPDATE_WAIT()),
    UPDATE_ING("D", getUPDATE_ING()),
    UPDATE_END("E", getUPDATE_END()),
    UPDATE_FAIL("F", getUPDATE_FAIL())
    ;

    private String code;
    private MultiLangEnumBridge name;

    /**
     * Each factory builds a new bridge from default text, a resource key and the resource project.
     * They are static, so the constant declarations above can call them.
     */
    private static MultiLangEnumBridge getUPDATE_FAIL(){
        return new MultiLangEnumBridge("更新失败", "RuleCase_55", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUPDATE_END(){
        return new MultiLangEnumBridge("已更新", "RuleCase_56", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUPDATE_ING(){
        return new MultiLangEnumBridge("更新中", "RuleCase_57", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUPDATE_WAIT(){
        return new MultiLangEnumBridge("待更新", "RuleCase_58", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getSTAGING(){
        return new MultiLangEnumBridge("暂存", "RuleCase_59", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getNONE(){
        return new MultiLangEnumBridge("不适用", "RuleCase_60", "epm-eb-formplugin");
    }
    CaseUpdateStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The text is loaded through the bridge on each call rather than stored in the constant.
        return name.loadKDString();
    }

    public static CaseUpdateStatusEnum getStatusByCode(String code) {
        for (CaseUpdateStatusEnum value : CaseUpdateStatusEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        // Reached for an unknown or null code, because equals never matches null, so callers get
        // NONE and never null.
        return CaseUpdateStatusEnum.NONE;
    }
}
