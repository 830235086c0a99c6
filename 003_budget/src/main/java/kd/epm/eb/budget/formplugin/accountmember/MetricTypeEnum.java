/*
 * Account data types, each pairing a localized display name with a string code from "1" to "6"
 * that lookups match against.
 */
package kd.epm.eb.budget.formplugin.accountmember;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 科目数据类型
 *
 */
public enum MetricTypeEnum {
    Currency(new MultiLangEnumBridge("货币", "MetricTypeEnum_0","epm-eb-budget"),"1"),
    NotCurrency(new MultiLangEnumBridge("非货币", "MetricTypeEnum_1","epm-eb-budget"),"2"),
    Text (new MultiLangEnumBridge("文本", "MetricTypeEnum_2","epm-eb-budget"),"3"),
    Date (new MultiLangEnumBridge("日期", "MetricTypeEnum_3","epm-eb-budget"),"4"),
    Percent(new MultiLangEnumBridge("百分比", "MetricTypeEnum_4","epm-eb-budget"),"5"),
    Enum ( new MultiLangEnumBridge("枚举", "MetricTypeEnum_5","epm-eb-budget"),"6");

    private MultiLangEnumBridge bridge;
    private String dataType;

    MetricTypeEnum(MultiLangEnumBridge bridge, String dataType) {
        this.bridge = bridge;
        this.dataType = dataType;
    }

    public String getName() {
        // The name is loaded through the bridge on every call and is not stored in the constant.
        return bridge.loadKDString();
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Scans the six constants in declaration order. For example, "5" gives Percent, and an unknown
     * or null code gives null.
     */
    public static MetricTypeEnum getMetricTypeByDataType(String dataType){
        for (MetricTypeEnum value : MetricTypeEnum.values()) {
            if(value.dataType.equals(dataType)){
                return value;
            }
        }
        return null;
    }
}
