package kd.epm.eb.common.report.excel.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Lists the import modes, non-empty overwrite and empty-value overwrite, each with a code and a
 * localized label, and looks a mode up by its code.
 */
public enum ImportDataTypeEnum {
    /**
     * The label is loaded once, when the enum is first initialized, so it keeps the language in
     * effect at that moment.
     */
    value_cover_import("1", new MultiLangEnumBridge("非空覆盖导入","ImportDataTypeEnum_01","epm-eb-common").loadKDString()),
    empty_cover_import("2", new MultiLangEnumBridge("空值覆盖导入","ImportDataTypeEnum_02","epm-eb-common").loadKDString()),
    ;

    private final String code;
    private final String desc;

    ImportDataTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Scans the constants in order; a null or unknown code returns null, so callers must handle a
     * missing mode.
     */
    public static ImportDataTypeEnum getEnumByCode(String code) {

        for (ImportDataTypeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
