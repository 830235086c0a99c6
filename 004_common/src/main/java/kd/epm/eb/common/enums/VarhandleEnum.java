/*
 * Three ways to handle a difference (take the larger, take the smaller, or use a specified
 * difference item), each keyed by an index string from 1 to 3 and a localized name.
 */
package kd.epm.eb.common.enums;

public enum VarhandleEnum {
	USEBIG(getUSEBIG(), "1"),
	USESMALL(getUSESMALL(), "2"),
	SPECIFYACCOUNT(getSPECIFYACCOUNT(), "3");

	private MultiLangEnumBridge name;
	private String index;

	private static MultiLangEnumBridge getSPECIFYACCOUNT() {
		return new MultiLangEnumBridge("指定差额项", "VarhandleEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getUSESMALL() {
		return new MultiLangEnumBridge("取小", "VarhandleEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getUSEBIG() {
		return new MultiLangEnumBridge("取大", "VarhandleEnum_0", "epm-eb-common");
	}

	private VarhandleEnum(MultiLangEnumBridge name, String index) {
		this.name = name;
		this.index = index;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getIndex() {
		return index;
	}

	/**
	 * Overloads the built-in valueOf(String) with an int index. The index is turned into a string
	 * and compared, so valueOf(3) gives SPECIFYACCOUNT, while 0 or 4 give null.
	 */
	public static VarhandleEnum valueOf(int index) {
		for (VarhandleEnum e : VarhandleEnum.values()) {
			if (e.getIndex().equals(String.valueOf(index))) {
				return e;
			}
		}
		return null;
	}
}
