/*
 * Lists the five display modes of a range F7 picker, namely code plus name, code, name, code plus
 * short name and short name, each keyed by a string value from "0" to "4" and carrying a localized
 * label.
 */
package kd.epm.eb.common.enums;

/**
 * @Description 范围f7的显示类型
 */
public enum RangeF7ShowTypeEnum {
    NUMNAME("0", getNumNameStr()),    //编码+名称
    NUMBER("1", getNumberStr()),
    NAME("2", getNameStr()),
    NUMSIMNAME("3", getNumSimNameStr()),    //编码+简称
    SIMNAME("4", getSimNameStr());

    private final String value;
    private final MultiLangEnumBridge name;

    /**
     * Both fields are final and set only here, so a constant's value and label bridge stay fixed
     * after construction.
     */
    RangeF7ShowTypeEnum(String value, MultiLangEnumBridge name) {
        this.name = name;
        this.value = value;
    }

	/**
	 * Keys come from a ShowTypeEnum_ series not in value order: NUMNAME ("0") uses ShowTypeEnum_3
	 * and NUMBER ("1") uses ShowTypeEnum_1.
	 */
	private static MultiLangEnumBridge getNumNameStr() {
		return new MultiLangEnumBridge("编码+名称", "ShowTypeEnum_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getNumSimNameStr() {
		return new MultiLangEnumBridge("编码+简称", "ShowTypeEnum_5", "epm-eb-common");
	}

	private static MultiLangEnumBridge getNumberStr() {
		return new MultiLangEnumBridge("编码", "ShowTypeEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getNameStr() {
		return new MultiLangEnumBridge("名称", "ShowTypeEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getSimNameStr() {
		return new MultiLangEnumBridge("简称", "ShowTypeEnum_4", "epm-eb-common");
	}

	public String getValue() {
        return this.value;
    }

    /**
     * Loads the text through the bridge on each call instead of holding a fixed string.
     */
    public String getName() {
        return this.name.loadKDString();
    }

}
