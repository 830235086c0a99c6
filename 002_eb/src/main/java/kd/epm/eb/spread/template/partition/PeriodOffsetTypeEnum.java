/*
 * Period types a time offset can be measured in, each with a numeric index stored by TimeOffset
 * and a localizable display name. The indexes run 10, 20, 30 and 40 from month to year.
 */
package kd.epm.eb.spread.template.partition;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PeriodOffsetTypeEnum {
    MONTH(10, getMonth()),
    SEASON(20,getSeason()),
    HALFAYEAR(30,getHalfYear()),
    YEAR(40,getYear());

    private int index;

    /**
     * One bridge per constant, holding the default text, a resource key and a resource group.
     */
    private MultiLangEnumBridge name;

    public static MultiLangEnumBridge getMonth() {
        return new MultiLangEnumBridge("月", "PeriodOffsetTypeEnum_0", "epm-eb-business");
    }

    public static MultiLangEnumBridge getSeason() {
        return new MultiLangEnumBridge("季度", "PeriodOffsetTypeEnum_1", "epm-eb-business");
    }

    public static MultiLangEnumBridge getHalfYear() {
        return new MultiLangEnumBridge("半年", "PeriodOffsetTypeEnum_2", "epm-eb-business");
    }

    public static MultiLangEnumBridge getYear() {
        return new MultiLangEnumBridge("年", "PeriodOffsetTypeEnum_3", "epm-eb-business");
    }

    PeriodOffsetTypeEnum(int index, MultiLangEnumBridge name){
        this.index = index;
        this.name = name;
    }

    /**
     * Value stored in TimeOffset.offsetType; TimeOffset.getPeriodOffsetTypeEnum maps it back to
     * the constant.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Calls loadKDString on every call rather than caching the resulting string.
     */
    public String getName() {
        return name.loadKDString();
    }
}
