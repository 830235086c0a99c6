/*
 * Enumerates three preset period granularities, each pairing a localized label with a code and an
 * integer index. The label is loaded from its bridge on every getName call, and getNameByValue
 * maps a stored index back to that label.
 */
package kd.epm.eb.common.enums;

/**
 * <pre>
 *    预置期间的枚举类
 * <pre/>
 *
 */
public enum PresetPeriodEnum {

    /**
     * Index values run opposite to declaration order (MONTH is 2, HALFYEAR is 0), so a constant's
     * position in values() cannot stand in for its index.
     */
    MONTH(getMONTH(), "MONTH", 2), QUARTER(getQUARTER(), "QUARTER", 1),HALFYEAR(getHALFYEAR(), "HALFYEAR", 0);

    private static MultiLangEnumBridge getHALFYEAR() {
		return new MultiLangEnumBridge("明细到半年", "PresetPeriodEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getQUARTER() {
		return new MultiLangEnumBridge("明细到季", "PresetPeriodEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getMONTH() {
		return new MultiLangEnumBridge("明细到月", "PresetPeriodEnum_0", "epm-eb-common");
	}

    private MultiLangEnumBridge name = null;

    private String number = null;

    private int index = 0;

    PresetPeriodEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }
    public String getName() {
        return name.loadKDString();
    }
    public String getNumber() {
        return this.number;
    }


    public int getIndex() {
    	return this.index;
    }

    /**
     * Scans the three constants in order; an index with no match, such as 5, returns an empty
     * string rather than null or an exception.
     */
    public static String getNameByValue(int value) {
        for (PresetPeriodEnum e : PresetPeriodEnum.values()) {
            if (e.getIndex() == value) {
                return e.getName();
            }
        }
        return "";
    }
}
