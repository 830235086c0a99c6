/*
 * Lists the data types a metric can have (currency, non-currency, text, date, percentage and
 * enum), each with a multilingual label and a string index from "1" to "6".
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 指标数据类型
 */
public enum MetricDatatypeEnum {
    CURRENT(new MultiLangEnumBridge("货币","MetricDatatypeEnum_0","epm-eb-common"),"1"),
	NOT_CURRENT(new MultiLangEnumBridge("非货币","MetricDatatypeEnum_1","epm-eb-common"),"2"),
    TEXT(new MultiLangEnumBridge("文本","MetricDatatypeEnum_2","epm-eb-common"),"3"),
    DATA(new MultiLangEnumBridge("日期","MetricDatatypeEnum_3","epm-eb-common"),"4"),
    RATE(new MultiLangEnumBridge("百分比","MetricDatatypeEnum_4","epm-eb-common"),"5"),
    ENUM(new MultiLangEnumBridge("枚举","MetricDatatypeEnum_5","epm-eb-common"),"6"),
    ;


    /**
     * Both fields are public and final, so callers can read them directly or through the getters;
     * getName resolves the label again on each call.
     */
    public final MultiLangEnumBridge bridge;
    public final String index;

    MetricDatatypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }
    public String getIndex() {
        return index;
    }
}
