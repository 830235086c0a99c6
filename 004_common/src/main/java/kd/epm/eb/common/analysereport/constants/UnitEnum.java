/*
 * Defines the display units single, thousand and ten thousand. Each has a localized name and an
 * integer unit value of 0, 3 or 4 that serves as the lookup key.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum UnitEnum {
    SINGLE(getSingle(),0),
    THOUSAND(getThousand(),3),
    TEN_THOUSAND(getTenThousand(),4);

    private MultiLangEnumBridge name;
    private int unit;

    UnitEnum(MultiLangEnumBridge name, int unit) {
        this.name = name;
        this.unit = unit;
    }

    /**
     * Loads localized text through the bridge on each call.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getUnit() {
        return unit;
    }

    /**
     * Compares the int directly, so 3 returns THOUSAND. Any other value, such as 2, throws a
     * KDBizException whose message is formatted with the given unit.
     */
    public static UnitEnum getUnitEnumByUnit(int unit){
        for (UnitEnum unitEnum : UnitEnum.values()) {
            if(unitEnum.unit == unit){
                return unitEnum;
            }
        }

        throw new KDBizException(ResManager.loadResFormat("错误的单位类型：%1","UnitEnum_3","epm-eb-common",unit));
    }

    private static MultiLangEnumBridge getSingle() {
        return new MultiLangEnumBridge("个", "UnitEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getThousand() {
        return new MultiLangEnumBridge("千", "UnitEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getTenThousand() {
        return new MultiLangEnumBridge("万", "UnitEnum_2", "epm-eb-common");
    }
}
