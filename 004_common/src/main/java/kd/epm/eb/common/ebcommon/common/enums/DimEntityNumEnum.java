/*
 * Maps each built-in dimension number to the entity name of its member-tree form, and back again.
 * The forward lookup ignores case and falls back to the user-defined member tree when nothing
 * matches. The reverse lookup is case-sensitive and returns an empty string when nothing matches.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import java.util.Locale;

public enum DimEntityNumEnum {
	ENTITY("Entity", "epm_entitymembertree"),
	ACCOUNT("Account", "epm_accountmembertree"),
	YEAR("Year", "epm_yearmembertree"),
	PERIOD("Period", "epm_periodmembertree"),
	SCENARIO("Scenario", "epm_scenemembertree"),
	PROCESS("Process", "epm_processmembertree"),
	CURRENCY("Currency", "epm_currencymembertree"),
	AUDITTRIAL("AuditTrail", "epm_audittrialmembertree"),
	CHANGETYPE("ChangeType", "epm_changetypemembertree"),
	INTERCOMPANY("InternalCompany", "epm_icmembertree"),
	MULTIGAAP("MultiGAAP", "eb_rulemembertree"),
	DATASORT("DataSort", "eb_datasortmembertree"),
	DATETYPE("DataType", "epm_datatypemembertree"),
	MYCOMPANY("MyCompany", "eb_mycompanymembertree"),
	METRIC("Metric", "epm_metricmembertree"),
	VERSION("Version", "epm_versionmembertree")
	;

	private String number;
	private String entityNum;
	
	DimEntityNumEnum(String number, String entityNum) {
		this.entityNum = entityNum;
		this.number = number;
	} 

	public String getNumber() {
		return this.number;
	}
	
	public String getEntityNum() {
		return this.entityNum;
	}
	
	/**
	 * Both sides are lower-cased with the default locale, so "account" and "ACCOUNT" both return
	 * "epm_accountmembertree". A null number throws NullPointerException at toLowerCase.
	 */
	public static String getEntieyNumByNumber(String number) {
		DimEntityNumEnum[] ft = DimEntityNumEnum.values();
		for (DimEntityNumEnum t : ft) {
			if (number.toLowerCase(Locale.getDefault()).equals(t.getNumber().toLowerCase(Locale.getDefault())))
				return t.getEntityNum();
		}
		return "epm_userdefinedmembertree";//自定义基础资料
	}
	
	public static String getNumberByEntieyNum(String entityNum) {
		DimEntityNumEnum[] ft = DimEntityNumEnum.values();
		for (DimEntityNumEnum t : ft) {
			// Unlike the forward lookup, this comparison is exact, so "EPM_ACCOUNTMEMBERTREE"
			// yields "". A null entityNum throws NullPointerException.
			if (entityNum.equals(t.getEntityNum()))
				return t.getNumber();
		}
		return "";
	}

}
