/*
 * Defines the period granularities a model can be detailed to, covering single, paired and triple
 * combinations of month, quarter and half-year. Each constant pairs a localized label with a code
 * string and an int index from 10 to 70 in steps of 10. The bridges come from static helpers
 * called inside the constant arguments.
 */
package kd.epm.eb.common.enums;

public enum ModelDetailPeriodEnum {
	/**
	 * The codes are literal strings, and "momth" is spelled that way in every code that contains
	 * it. The combined codes join single codes with "And", e.g. "momth" + "And" + "quarter".
	 */
	ISDETAILTOMONTH(getISDETAILTOMONTH(),"momth", 10),
	ISDETAILTOQUARTER(getISDETAILTOQUARTER(),"quarter", 20),
	ISDETAILTOHALFYEAR(getISDETAILTOHALFYEAR(),"halfyear", 30),

	ISDETAILTOMONTHANDQUARTER(getISDETAILTOMONTHANDQUARTER(), "momthAndquarter", 40),

	ISDETAILTOMONTHANDHALFYEAR(getISDETAILTOMONTHANDHALFYEAR(), "momthAndhalfyear", 50),

	ISDETAILTOQUARTERANDHALFYEAR(getISDETAILTOQUARTERANDHALFYEAR(), "quarterAndhalfyear", 60),

	/**
	 * Covers all three granularities, and its index of 70 is the highest. The code lists the parts
	 * in the order month, quarter, half-year.
	 */
	ISDETAILTOMONTHANDHALFYEARANDUARTER(getISDETAILTOMONTHANDHALFYEARANDUARTER(), "momthAndquarterAndhalfyear", 70);

	private static MultiLangEnumBridge getISDETAILTOMONTHANDHALFYEARANDUARTER() {
		return new MultiLangEnumBridge("明细到月加季加半年","ModelDetailPeriodEnum_6","epm-eb-common");
	}

	private static MultiLangEnumBridge getISDETAILTOQUARTERANDHALFYEAR() {
		return new MultiLangEnumBridge("明细到季加半年","ModelDetailPeriodEnum_5","epm-eb-common");
	}

	private static MultiLangEnumBridge getISDETAILTOMONTHANDHALFYEAR() {
		return new MultiLangEnumBridge("明细到月加半年","ModelDetailPeriodEnum_4","epm-eb-common");
	}

	private static MultiLangEnumBridge getISDETAILTOMONTHANDQUARTER() {
		return new MultiLangEnumBridge("明细到月加季","ModelDetailPeriodEnum_3","epm-eb-common");
	}

	private static MultiLangEnumBridge getISDETAILTOHALFYEAR() {
		return new MultiLangEnumBridge("明细到半年","ModelDetailPeriodEnum_2","epm-eb-common");
	}

	private static MultiLangEnumBridge getISDETAILTOQUARTER() {
		return new MultiLangEnumBridge("明细到季","ModelDetailPeriodEnum_1","epm-eb-common");
	}

	private static MultiLangEnumBridge getISDETAILTOMONTH() {
		return new MultiLangEnumBridge("明细到月","ModelDetailPeriodEnum_0","epm-eb-common");
	}

	/**
	 * The field initializers below run before this body, so the null and 0 defaults are always
	 * replaced by the constructor's arguments.
	 */
	ModelDetailPeriodEnum(final MultiLangEnumBridge bridge, final String number, final int index) {
		this.bridge = bridge;
		this.number = number;
		this.index = index;
	}

	private MultiLangEnumBridge bridge;
	private String number = null;
	private int index = 0;

	public String getName() {
		return bridge.loadKDString();
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The indexes are multiples of 10, e.g. ISDETAILTOHALFYEAR gives 30 and
	 * ISDETAILTOMONTHANDQUARTER gives 40.
	 */
	public int getIndex() {
		return index;
	}

}
