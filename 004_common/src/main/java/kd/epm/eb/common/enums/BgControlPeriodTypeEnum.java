/*
 * Defines the period granularities month, quarter, half-year and year. Each has a localized label,
 * a number equal to its constant name and an int index from 1 to 4. Two static lookups map an
 * index back to the constant or to its label. BgControlSettingTypeEnum uses these indexes as the
 * allowed values in its relation rules.
 */
package kd.epm.eb.common.enums;

public enum BgControlPeriodTypeEnum {
    
    MONTH(getMONTH(),"MONTH",1),
    QUARTER(getQUARTER(),"QUARTER",2),
    HALFYEAR(getHALFYEAR(),"HALFYEAR",3),
    YEAR(getYEAR(),"YEAR",4);

    private MultiLangEnumBridge name = null;
    private String number = null;
    private int index = 0;

    BgControlPeriodTypeEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    private static MultiLangEnumBridge getMONTH() {
        return new MultiLangEnumBridge("明细到月","BgControlPeriodTypeEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER() {
        return new MultiLangEnumBridge("明细到季","BgControlPeriodTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR() {
        return new MultiLangEnumBridge("明细到半年","BgControlPeriodTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getYEAR() {
        return new MultiLangEnumBridge("年","BgControlPeriodTypeEnum_3","epm-eb-common");
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }
    public int getIndex() {
        return index;
    }

    /**
     * Overloads the built-in valueOf(String) with an int index; e.g. 3 returns HALFYEAR, while 0
     * or 5 returns null.
     */
    public static BgControlPeriodTypeEnum valueOf(int value) {
        for (BgControlPeriodTypeEnum bgControlPeriodTypeEnum : BgControlPeriodTypeEnum.values()) {
            if (bgControlPeriodTypeEnum.getIndex()==value) {
                return bgControlPeriodTypeEnum;
            }
        }
        return null;
    }

    /**
     * Same scan as valueOf(int) but yields the label, and an empty string instead of null when no
     * index matches, so the result can be appended directly.
     */
    public static String getNameByValue(int value) {
        for (BgControlPeriodTypeEnum bgControlPeriodTypeEnum : BgControlPeriodTypeEnum.values()) {
            if (bgControlPeriodTypeEnum.getIndex()==value) {
                return bgControlPeriodTypeEnum.getName();
            }
        }
        return "";
    }
}
