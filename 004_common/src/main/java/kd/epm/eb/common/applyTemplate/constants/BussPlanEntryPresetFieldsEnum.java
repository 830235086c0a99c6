/*
 * Defines the three preset columns of the business-plan entry: status, modifier and modify date.
 * Each constant has a short key, an entry column key built as BUSINESS_ENTRY_COL_PREFIX plus that
 * key, a localized label, a default value and a field type. desc and name are built from the same
 * factory for every constant, so getDesc and getName yield the same label text. STATUS takes
 * StatusEnum.DISABLE's code "0" as its default and is typed Boolean; the other two columns default
 * to an empty string. isPresetField tells whether a short key belongs to one of these columns.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum BussPlanEntryPresetFieldsEnum {

    /**
     * 启用状态列
     */
    STATUS(BussPlanEntryPresetFieldsEnum.getStatusDesc(), "status", ApplyTemplateCfgConstants.BUSINESS_ENTRY_COL_PREFIX+"status", BussPlanEntryPresetFieldsEnum.getStatusDesc(), StatusEnum.DISABLE.getCode(), FieldTypeEnum.Boolean),
    /**
     * 最后修改人列
     */
    MODIFIER(BussPlanEntryPresetFieldsEnum.getModifier(), "modifier", ApplyTemplateCfgConstants.BUSINESS_ENTRY_COL_PREFIX+"modifier", BussPlanEntryPresetFieldsEnum.getModifier(), "", FieldTypeEnum.BaseDataField),
    /**
     * 最后修改时间列
     */
    MODIFY_DATE(BussPlanEntryPresetFieldsEnum.getModifyDateDesc(), "modifydate", ApplyTemplateCfgConstants.BUSINESS_ENTRY_COL_PREFIX+"modifydate", BussPlanEntryPresetFieldsEnum.getModifyDateDesc(), "", FieldTypeEnum.TextField);

    private MultiLangEnumBridge desc;

    /**
     * 默认预置列key，用于判断当前点击是否为默认
     * eg：status,modifier,modifydate
     */
    private String key;

    /**
     * 分录实体属性标识
     * eg: entryentity_businessplan_status,entryentity_businessplan_modifier,entryentity_businessplan_modifydate
     */
    private String colKey;
    /**
     * 预置列保存入库固定列名
     */
    private MultiLangEnumBridge name;

    /**
     * 预置列默认值
     */
    private String defaultValue;

    /**
     * 字段类型
     */
    private FieldTypeEnum fieldTypeEnum;

    private static MultiLangEnumBridge getStatusDesc() {
        return new MultiLangEnumBridge("状态", "BussPlanEntryPresetFieldsEnum_01", "epm-eb-common");
    }

    private static MultiLangEnumBridge getModifyDateDesc() {
        return new MultiLangEnumBridge("最后修改时间", "BussPlanEntryPresetFieldsEnum_02", "epm-eb-common");
    }

    private static MultiLangEnumBridge getModifier() {
        return new MultiLangEnumBridge("最后修改人", "BussPlanEntryPresetFieldsEnum_03", "epm-eb-common");
    }

    BussPlanEntryPresetFieldsEnum(MultiLangEnumBridge desc, String key, String colKey, MultiLangEnumBridge name, String defaultValue, FieldTypeEnum fieldTypeEnum) {
        this.desc = desc;
        this.key = key;
        this.colKey = colKey;
        this.name = name;
        this.defaultValue = defaultValue;
        this.fieldTypeEnum = fieldTypeEnum;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getColKey() {
        return colKey;
    }

    public FieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    /**
     * Scans the three constants and compares the short key with StringUtils.equals. For example,
     * "modifier" returns true, but the full column key "entryentity_businessplan_modifier" returns
     * false, so the prefix must be removed before calling.
     */
    public static boolean isPresetField(String key) {
        BussPlanEntryPresetFieldsEnum[] values = BussPlanEntryPresetFieldsEnum.values();
        for (BussPlanEntryPresetFieldsEnum value : values) {
            if (StringUtils.equals(value.getKey(), key)) {
                return true;
            }
        }
        return false;
    }

}
