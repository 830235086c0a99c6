/*
 * Enumerates the debit/credit direction choices. Each has a localized label built by a private
 * factory method and a string code of "0", "1" or "2". getIndex and getOIndex return the same
 * code.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DrCRDirectEnum {

	NONE(getNONE(),"0"),
	BORROW_PLUS_lOAN_MINUS(getBORROW_PLUS_lOAN_MINUS(), "1"), //借加贷减
	BORROW_MINUS_lOAN_PLUS(getBORROW_MINUS_lOAN_PLUS(), "2");  //借减贷加
	
	private MultiLangEnumBridge name;
	
	/**
	 * The code is kept as a String, so comparisons need equals against "0", "1" or "2", not int
	 * values.
	 */
	private String index;

	DrCRDirectEnum(MultiLangEnumBridge name, String index) {
		this.name = name;
		this.index = index;
	}


	public String getName(){
		return this.name.loadKDString();
	}
	
	public String getOIndex() {
		return this.index;
	}
	public String getIndex() {
		return index;
	}
	
	private static MultiLangEnumBridge getNONE() {
		return new MultiLangEnumBridge("无", "DrCRDirectEnum_0", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getBORROW_MINUS_lOAN_PLUS() {
		return new MultiLangEnumBridge("借减贷加", "DrCRDirectEnum_2", "epm-eb-common");
	}
	
	private static MultiLangEnumBridge getBORROW_PLUS_lOAN_MINUS() {
		return new MultiLangEnumBridge("借加贷减", "DrCRDirectEnum_1", "epm-eb-common");
	}
	
}
