/*
 * Field names for members that take part in sharing: the first group for the main record, the
 * second, with short values, for each entry row.
 */
package kd.epm.eb.common.constant;

public class ShareMemberF7Constant {
	//参与共享的成员属性(主表)
	public static final String ID = "id";
	public static final String SHAREMEMBERID = "sharememberid";
	public static final String MEMBERID = "memberid";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String STORAGETYPE = "storagetypeid";
	public static final String ISLEAF = "isleaf";
	//分录记录成员的id，number，name，parentid
	public static final String MEMBERID_MUL = "mid1";
	public static final String NUMBER_MUL = "mnum1";
	public static final String NAME_MUL = "mname1";
	public static final String PARENTID = "pid1";
	/**
	 * Its value "storagetype" differs from STORAGETYPE's "storagetypeid", so the two fields are
	 * not interchangeable.
	 */
	public static final String STORAGETYPE_MUL = "storagetype";
	public static final String RANGE= "filltypevalue1";
}
