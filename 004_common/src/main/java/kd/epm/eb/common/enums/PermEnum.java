/*
 * Defines three permission states, read-write 1, read-only 2 and none 3, each with a localized
 * name. getPermTypeByVal maps a stored int back to a state.
 */
package kd.epm.eb.common.enums;

/**
 * 枚举 权限状态
 */

public enum PermEnum {

	READWRITE(getREADWRITE(), 1),
	READONLY(getREADONLY(), 2),
	NOPERM(getNOPERM(), 3);

	private static MultiLangEnumBridge getNOPERM() {
		return new MultiLangEnumBridge("无权","PermEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getREADONLY() {
		return new MultiLangEnumBridge("只读","PermEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getREADWRITE() {
		return new MultiLangEnumBridge("读写","PermEnum_0","epm-eb-common");
	}

	private MultiLangEnumBridge name;
	private int value;
	
	PermEnum(final MultiLangEnumBridge name, final int value){
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name.loadKDString();
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Unlike the lookups in the other enums that return null, an unmatched value throws here. For
	 * example, 2 gives READONLY, while 0 or 4 raises a RuntimeException whose message includes the
	 * value.
	 */
	public static PermEnum getPermTypeByVal(int val) {
		for (PermEnum p : PermEnum.values()) {
			if(p.getValue() == val) {
				return p;
			}
		}
		throw new RuntimeException("error permEnum value : " + val);
	}
}
