/*
 * Defines the enabled and disabled statuses, each with a localized label, a string code ("1" or
 * "0") and the matching boolean. BussPlanEntryPresetFieldsEnum takes DISABLE's code "0" as the
 * default value of its status column.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 状态
 */
public enum StatusEnum {
    /**
     * 启用
     */
    ENABLE(StatusEnum.getEnableDesc(), "1", true),
    /**
     * 禁用
     */
    DISABLE(StatusEnum.getDisableDesc(), "0", false);

    private final MultiLangEnumBridge desc;
    private final String code;
    private final boolean value;

    private static MultiLangEnumBridge getEnableDesc() {
        return new MultiLangEnumBridge("启用", "StatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDisableDesc() {
        return new MultiLangEnumBridge("禁用", "StatusEnum_1", "epm-eb-common");
    }


    StatusEnum(MultiLangEnumBridge desc, String code, boolean value) {
        this.desc = desc;
        this.code = code;
        this.value = value;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public boolean getValue() {
        return value;
    }
}
