/*
 * Lists the choices of the column-config property drop-down: hide, read-only and write under the
 * edit type, and aggregate under the aggregate type. Each constant keeps a localized description,
 * the preset column key of ColCfgPresetFieldsEnum.EDIT_TYPE (returned by getKey), its type key
 * from ColCfgPropTypeEnum, a value string, a row index from 1 to 4, and a default flag; only
 * READONLY is flagged as default. getValueByDesc and getEnumByValue map a label or a value back to
 * a constant by a linear scan.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum ColCfgPropEnum {

    HIDE(ColCfgPropEnum.getHideDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.EDIT_TYPE.getKey(), "hide", 1, false),

    READONLY(ColCfgPropEnum.getReadOnlyDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.EDIT_TYPE.getKey(), "readOnly", 2, true),

    WRITE(ColCfgPropEnum.getWriteDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.EDIT_TYPE.getKey(), "write", 3, false),

    AGGREGATE(ColCfgPropEnum.getAggregateDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(),
            ColCfgPropTypeEnum.AGGREGATE.getKey(), "aggregate", 4, false);

    private final MultiLangEnumBridge desc;
    private final String name;
    private final String type;
    private final String value;
    private final boolean isDefault;
    private final Integer rowIndex;

    /**
     * rowIndex comes before isDefault in the parameter list, though the fields are declared the
     * other way round, so READONLY(..., 2, true) means row 2 and marked as default.
     */
    ColCfgPropEnum(MultiLangEnumBridge desc, String name, String type, String value, Integer rowIndex,
                   boolean isDefault) {
        this.desc = desc;
        this.name = name;
        this.type = type;
        this.value = value;
        this.isDefault = isDefault;
        this.rowIndex = rowIndex;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return name;
    }

    public boolean getDefault() {
        return isDefault;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public static MultiLangEnumBridge getHideDesc() {
        return new MultiLangEnumBridge("隐藏", "EditTypeEnum_0", "epm-eb-common");
    }

    public static MultiLangEnumBridge getReadOnlyDesc() {
        return new MultiLangEnumBridge("只读", "EditTypeEnum_1", "epm-eb-common");
    }

    public static MultiLangEnumBridge getWriteDesc() {
        return new MultiLangEnumBridge("读写", "EditTypeEnum_2", "epm-eb-common");
    }

    public static MultiLangEnumBridge getAggregateDesc() {
        return new MultiLangEnumBridge("是否聚合", "EditTypeEnum_3", "epm-eb-common");
    }


    /**
     * Compares desc with each label as getDesc resolves it at call time. For example, the
     * read-only label gives "readOnly", and text that matches no label gives an empty string
     * instead of null.
     */
    public static String getValueByDesc(String desc) {
        ColCfgPropEnum[] values = ColCfgPropEnum.values();
        for (ColCfgPropEnum colCfgPropEnum : values) {
            if (StringUtils.equals(colCfgPropEnum.getDesc(), desc)) {
                return colCfgPropEnum.getValue();
            }
        }
        return "";
    }

    /**
     * 下拉框选择属性获取枚举
     */
    public static ColCfgPropEnum getEnumByValue(String value) {
        ColCfgPropEnum[] values = ColCfgPropEnum.values();
        for (ColCfgPropEnum colCfgPropEnum : values) {
            if (StringUtils.equals(colCfgPropEnum.getValue(), value)) {
                return colCfgPropEnum;
            }
        }
        // Reached when no constant has this value, for example null or an unlisted string, so
        // callers must check the result before using it.
        return null;
    }

}
