/*
 * Maps the stored template type codes "0" and "1" to the budget and declaration template types,
 * each with a localized name.
 */
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Desc: 模板类型
 */
public enum TemplateTypeEnum {
    /**
     * Codes are strings, so a lookup must pass "0", not the number 0.
     */
    BUDGET(TemplateTypeEnum.getBudget(), "0"),    // 预算模板
    APPLY(TemplateTypeEnum.getApply(), "1");    // 申报模板

    private final MultiLangEnumBridge desc;
    private final String code;

    TemplateTypeEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares each constant's code with equals, so only an exact string matches; unknown or null
     * codes return null.
     */
    public static TemplateTypeEnum getTemplateTypeEnumByCode(String code) {
        for (TemplateTypeEnum templateTypeEnum : TemplateTypeEnum.values()) {
            if (templateTypeEnum.getCode().equals(code)) {
                return templateTypeEnum;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算模板", "TemplateTypeEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApply() {
        return new MultiLangEnumBridge("申报模板", "TemplateTypeEnum_1", "epm-eb-formplugin");
    }

}
