/*
 * Defines three range scopes, each with a display name, a number code and an int index. A scope
 * can be resolved either by its display name or by an index parsed from a string.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

public enum EbRangeMappingEnum {
	
	ONLY (new MultiLangEnumBridge("仅自己", "RangeMappingEnum_0", "epm-eb-common"), "This", 10),	
	ALL_EXCLUDE (new MultiLangEnumBridge("所有下级_不含自己", "RangeEnum_3", "epm-eb-common"), "Children", 40),
    ALL (new MultiLangEnumBridge("所有下级_含自己", "RangeEnum_4", "epm-eb-common"), "All", 50);
	
	private MultiLangEnumBridge bridge;
	private String number;
	private int index;
	
	EbRangeMappingEnum(MultiLangEnumBridge bridge, String number, int index) {
		this.bridge = bridge;
		this.number = number;
		this.index = index;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getNumber() {
		return number;
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Matches against the loaded display text, so the name must be given as getName produces it.
	 * No match returns null.
	 */
	public static EbRangeMappingEnum getRangeByName(String name) {
		for (EbRangeMappingEnum r : EbRangeMappingEnum.values()) {
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Empty input returns null, and text that is not an integer falls back to ONLY's index 10. For
	 * example, "40" gives ALL_EXCLUDE, "abc" gives ONLY, and "30" gives null because no constant
	 * has index 30.
	 */
	public static EbRangeMappingEnum getRangeByVal(String val) {
		if (StringUtils.isEmpty(val)) {
			return null;
		}
		int _val;
		try {
			_val = Integer.parseInt(val);
		} catch (Exception ex) {
			_val = ONLY.getIndex();
		}
		for (EbRangeMappingEnum r : EbRangeMappingEnum.values()) {
			if (r.index == _val) {
				return r;
			}
		}
		return null;
	}
}
