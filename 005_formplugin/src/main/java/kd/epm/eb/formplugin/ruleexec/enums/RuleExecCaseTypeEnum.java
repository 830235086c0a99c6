/*
 * Maps the stored case type codes 0, 1 and 2 to constants; getByType returns null for any other
 * code, including null.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

public enum RuleExecCaseTypeEnum {
    NONE("0"),
    RULE("1"),
    RANGE("2");

    private String code;

    RuleExecCaseTypeEnum(String code) {
        this.code = code;
    }

    public static RuleExecCaseTypeEnum getByType(String type) {
        for (RuleExecCaseTypeEnum value : RuleExecCaseTypeEnum.values()) {
            if (value.code.equals(type)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
