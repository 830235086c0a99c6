/*
 * Maps a sign string, either a general key ("all", "all2") or a member tree identifier, to the
 * property names used with it. Callers find a constant with getEnumBySign and read its array with
 * getShowlist. Each array is fixed per constant and returned as is, not copied, so writing into it
 * changes what later callers see.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum DimMemberInfoUpdatePropertyEnum {
	ALL("all",new String[]{ "number","name", "memberid","aggoprt", "storagetype"   ,"currency","isinnerorg","isouterorg","owner","executor","accounttype","dimentryentity","drcrdirect1"}),
	/**
	 * Holds the same names as ALL, with "description" added at the end.
	 */
	ALL2("all2",new String[]{ "number","name", "memberid","aggoprt", "storagetype"   ,"currency","isinnerorg","isouterorg","owner","executor","accounttype","dimentryentity","drcrdirect1","description"}),
	/**
	 * The entity and account trees each add their own properties. All later trees share only the
	 * four basic ones.
	 */
	ENTITY("epm_entitymembertree",new String[]{ "number","name", "aggoprt", "storagetype"   ,"currency","owner","executor"}),
	ACCOUNT("epm_accountmembertree",new String[]{ "number","name", "aggoprt", "storagetype","accounttype","drcrdirect1"}),
	YEAR("epm_yearmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	PERIOD("epm_periodmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	VERSION("epm_versionmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	CURRENCY("epm_currencymembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	AUDITTRIAL("epm_audittrialmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	CHANGETYPE("epm_changetypemembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	SCENARIO("epm_scenemembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	DATATYPE("epm_datatypemembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	PROCESS("epm_processmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	INTERCOMPANY("epm_icmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	DATASORT("eb_datasortmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	MULTIGAAP("eb_rulemembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	MYCOMPANY("eb_mycompanymembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	METRIC("epm_metricmembertree",new String[]{ "number","name", "aggoprt", "storagetype"}),
	USERDEFINED("epm_userdefinedmembertree",new String[]{     "number","name", "aggoprt", "storagetype"}),
	;
	private String sign;
	private String[]  showlist;
	private DimMemberInfoUpdatePropertyEnum(String sign,String[]  showlist) {
		this.sign = sign;
		this.showlist=showlist;
	}
	public String getSign() {
		return sign;
	}
	
	

	public String[] getShowlist() {
		return showlist;
	}
	/**
	 * Scans the constants in declaration order and matches the sign exactly, case included. For
	 * example, "epm_yearmembertree" returns YEAR. A null or unknown sign matches nothing and
	 * reaches the throw below, so this method never returns null.
	 */
	public static DimMemberInfoUpdatePropertyEnum getEnumBySign(String sign) {
		for (DimMemberInfoUpdatePropertyEnum d : values()) {
			if (d.getSign().equals(sign))
				return d;
		}
		throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
	}
}
