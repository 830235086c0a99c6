/*
 * Holds the single preset column of the column configuration, EDIT_TYPE, whose key is "edittype"
 * and whose desc and name both come from the same localized label factory. Because there is only
 * one constant, isPresetField returns true only for a key equal to "edittype".
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum ColCfgPresetFieldsEnum {
    /**
     * 编辑属性
     */
    EDIT_TYPE(ColCfgPresetFieldsEnum.getEditTypeDesc(), "edittype", ColCfgPresetFieldsEnum.getEditTypeDesc());

    private MultiLangEnumBridge desc;

    private String value;
    /**
     * 预置列保存入库固定列名
     */
    private MultiLangEnumBridge name;

    ColCfgPresetFieldsEnum(MultiLangEnumBridge desc, String value, MultiLangEnumBridge name) {
        this.desc = desc;
        this.value = value;
        this.name = name;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Returns the value field, "edittype". ColCfgPropEnum stores this key as the name of each of
     * its constants.
     */
    public String getKey() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    private static MultiLangEnumBridge getEditTypeDesc() {
        return new MultiLangEnumBridge("编辑属性", "ColEntryPresetFieldsEnum_0", "epm-eb-common");
    }

    public static boolean isPresetField(String key) {
        ColCfgPresetFieldsEnum[] values = ColCfgPresetFieldsEnum.values();
        for (ColCfgPresetFieldsEnum value : values) {
            if (StringUtils.equals(value.getKey(), key)) {
                return true;
            }
        }
        return false;
    }
}
