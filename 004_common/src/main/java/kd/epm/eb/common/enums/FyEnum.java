/*
 * Distinguishes the previous year "0" from the current year "1" and returns their display text by
 * index.
 */
package kd.epm.eb.common.enums;

public enum FyEnum {
	
	PRE(getLastYearStr(), "0"),
	CURRENT(getCurrentYearStr(), "1");
	
	private MultiLangEnumBridge name;
	private String index;
	
	FyEnum(MultiLangEnumBridge name, String index) {
		this.name = name;
		this.index = index;
	}
	
	public String getName() {
		// Builds a fresh bridge for the two known indexes instead of using the stored one. The
		// stored name is read only for any other index.
		switch (index) {
			case "0":
				return getLastYearStr().loadKDString();
			case "1":
				return getCurrentYearStr().loadKDString();
			default:
		}
		return this.name.loadKDString();
	}

	public String getIndex() {
		return index;
	}
	
	/**
	 * The index must be non-null because equals is called on it. An unknown index such as "2"
	 * falls back to the current year's name.
	 */
	public static String getValue(String index) {
		FyEnum[] ft = FyEnum.values();
	     for (FyEnum t : ft) {
	    	 if (index.equals(t.getIndex())) {
	             return t.getName();
	    	 }
	     }
	     return FyEnum.CURRENT.getName();
	}
	private static MultiLangEnumBridge getLastYearStr() {
		return new MultiLangEnumBridge("上年", "FyEnum_0", "epm-eb-common");
	}

	private static MultiLangEnumBridge getCurrentYearStr() {
		return new MultiLangEnumBridge("当年", "FyEnum_1", "epm-eb-common");
	}
}
