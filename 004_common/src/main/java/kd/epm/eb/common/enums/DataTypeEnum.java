/*
 * Lists cell data types with a localized name and a numeric string index from 0 to 6; the
 * constructor parses the index into an int code, and getDataTypeEnumByIndex maps text back to a
 * constant by that code.
 */
package kd.epm.eb.common.enums;

public enum DataTypeEnum {
	DEFAULT(getDEFAULT(),"0"),
	CURRENCY(getCURRENCY(),"1"),
	UNCURRENCY(getUNCURRENCY(),"2"),
	TXT(getTXT(),"3"),
	DATETP(getDATETP(),"4"),
    PROPORTION(getPROPORTION(),"5"),
    ENUMTP(getENUMTP(),"6");

	private MultiLangEnumBridge name;
	private String index;
	private int code;
	
	private static MultiLangEnumBridge getENUMTP(){
		return new MultiLangEnumBridge("枚举","DataTypeEnum_6","epm-eb-common");
	}
	private static MultiLangEnumBridge getPROPORTION(){
		return new MultiLangEnumBridge("比例","DataTypeEnum_5","epm-eb-common");
	}
	private static MultiLangEnumBridge getDATETP(){
		return new MultiLangEnumBridge("日期","DataTypeEnum_4","epm-eb-common");
	}
	private static MultiLangEnumBridge getTXT() {
		return new MultiLangEnumBridge("文本","DataTypeEnum_3","epm-eb-common");
	}
	private static MultiLangEnumBridge getUNCURRENCY() {
		return new MultiLangEnumBridge("数值","DataTypeEnum_2","epm-eb-common");
	}
	private static MultiLangEnumBridge getCURRENCY() {
		return new MultiLangEnumBridge("货币","DataTypeEnum_1","epm-eb-common");
	}
	private static MultiLangEnumBridge getDEFAULT() {
		return new MultiLangEnumBridge("默认","DataTypeEnum_0","epm-eb-common");
	}

	private DataTypeEnum(MultiLangEnumBridge name, String index) {
		this.name = name;
		this.index = index;
		// Parsing once here lets the lookup compare ints, so "01" and "1" both find CURRENCY.
		this.code = Integer.parseInt(index);

	}

	public String getName() {
		return this.name.loadKDString();
	}

	public final String getOIndex() {
		return this.index;
	}

    public int getCode() {
        return code;
    }

    /**
     * Any text that Integer.parseInt rejects, including null, empty or " 1", returns TXT, and a
     * parsed number with no constant, such as 7 or -1, also returns TXT; the lookup never returns
     * null.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        int index2Parser = 0;
        try {
            index2Parser = Integer.parseInt(index);
        } catch (Exception e) {
            return TXT;
        }
        for (DataTypeEnum dt : DataTypeEnum.values()) {
            if (dt.getCode() == index2Parser) {
                return dt;
            }
        }
        return TXT;
    }
}
