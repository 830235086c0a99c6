/*
 * Lists three preset metrics. Each has a localizable name, a number equal to its constant name, a
 * data-type index copied from MetricDataTypeEnum when this enum initializes, and an aggregation
 * flag that is true for all three.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PreMetricEnum {
    /**
     * Money takes the currency type index; UnitPrice and Amount both take the non-monetary one.
     */
    Money(getMoney(), "Money", MetricDataTypeEnum.CURRENCY.getIndex(), true),
    UnitPrice(getUnitPrice(), "UnitPrice", MetricDataTypeEnum.NONMONETARY.getIndex(), true),
    Amount(getAmount(), "Amount", MetricDataTypeEnum.NONMONETARY.getIndex(),true);

    private MultiLangEnumBridge name;
    private String number;
    private String dataType;
    private boolean isAgg;

    public String getNumber() {
        return number;
    }

    public boolean isAgg() {
        return isAgg;
    }

    PreMetricEnum(MultiLangEnumBridge name, String number, String dataType, boolean isAgg) {
        this.name = name;
        this.dataType = dataType;
        this.isAgg = isAgg;
        this.number = number;
    }

    private static MultiLangEnumBridge getMoney(){
        return new MultiLangEnumBridge(("金额"), "PreMetricEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getUnitPrice(){
        return new MultiLangEnumBridge(("单价"), "PreMetricEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getAmount(){
        return new MultiLangEnumBridge(("数量"), "PreMetricEnum_2", "epm-eb-common");
    }

    /**
     * Resolves the name through loadKDString on every call rather than caching the text.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getDataType() {
        return dataType;
    }
}
