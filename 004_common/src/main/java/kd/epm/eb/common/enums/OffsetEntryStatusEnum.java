/*
 * Defines where an offset entry came from, each status with a localized name and a string index
 * from "1" to "3". The int overload of valueOf maps a stored number back to a constant.
 */
package kd.epm.eb.common.enums;

/**
 * 抵销分录状态枚举
 */
public enum OffsetEntryStatusEnum {
	SYSGEN(getSYSGEN(), "1"),
	INPUT(getINPUT(), "2"),
	MODIFIED(getMODIFIED(), "3");

	private static MultiLangEnumBridge getMODIFIED() {
		return new MultiLangEnumBridge("手工修改","OffsetEntryStatusEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getINPUT() {
		return new MultiLangEnumBridge("手工录入","OffsetEntryStatusEnum_1","epm-eb-common");
	}

    private static MultiLangEnumBridge getSYSGEN() {
        return new MultiLangEnumBridge("系统生成","OffsetEntryStatusEnum_0","epm-eb-common");
    }

    private MultiLangEnumBridge bridge;
	private String index;
	
	OffsetEntryStatusEnum(final MultiLangEnumBridge bridge, final String index) {
		this.bridge = bridge;
		this.index = index;
	}
	
	public String getName() {
		return bridge.loadKDString();
	};
	
	public String getIndex() {
		return index;
	}
	
	/**
	 * Overloads the built-in valueOf(String), which still resolves by constant name. This version
	 * renders the int as a decimal string and compares it with each index. For example, 2 becomes
	 * "2" and gives INPUT, while 0 or 4 match nothing and return null.
	 */
	public static OffsetEntryStatusEnum valueOf(int index) {
		for (OffsetEntryStatusEnum e : OffsetEntryStatusEnum.values()) {
			if (e.getIndex().equals(String.valueOf(index))) {
				return e;
			}
		}
		
		return null;
	}
}
