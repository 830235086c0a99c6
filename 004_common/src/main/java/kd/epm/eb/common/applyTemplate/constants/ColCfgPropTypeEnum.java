/*
 * Names the two property types of the column configuration: edit type with key "edittype" and
 * aggregate with key "aggregate". Each type has a localized label used for both desc and name.
 * ColCfgPropEnum uses these keys as the type of its constants, grouping HIDE, READONLY and WRITE
 * under edit type and AGGREGATE under aggregate.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum ColCfgPropTypeEnum {

    /**
     * 编辑属性
     */
    EDIT_TYPE(ColCfgPropTypeEnum.getEditTypeDesc(), "edittype", ColCfgPropTypeEnum.getEditTypeDesc()),
    /**
     * 是否聚合
     */
    AGGREGATE(ColCfgPropTypeEnum.getAggregateDesc(), "aggregate", ColCfgPropTypeEnum.getAggregateDesc());

    private MultiLangEnumBridge desc;

    private String key;
    /**
     * 预置列保存入库固定列名
     */
    private MultiLangEnumBridge name;

    ColCfgPropTypeEnum(MultiLangEnumBridge desc, String key, MultiLangEnumBridge name) {
        this.desc = desc;
        this.key = key;
        this.name = name;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * EDIT_TYPE's key is the same string as ColCfgPresetFieldsEnum.EDIT_TYPE's key, "edittype".
     */
    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }

    private static MultiLangEnumBridge getEditTypeDesc() {
        return new MultiLangEnumBridge("编辑属性", "ColCfgPropTypeEnum_01", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAggregateDesc() {
        return new MultiLangEnumBridge("是否聚合", "ColCfgPropTypeEnum_02", "epm-eb-common");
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
