/*
 * Separator characters for parsing and building composite strings such as long numbers, names with
 * numbers and dimension-member references.
 */
package kd.epm.eb.common.ebcommon.common;

public class SystemSeparatorChar {
	/**
	 * TEMP_V holds the same '!', so a split on either one also splits on the other.
	 */
	public static final Character LONGNUMBER_SEPARAROT = Character.valueOf('!');
	
	public static final Character TEMP_V = Character.valueOf('!'); 
	
	/**
	 * Separator for adjusting-account text.
	 */
	public static final Character ADJUST_ACCOUNT = Character.valueOf(';');

	/**
	 * 组织关系项目上的分隔符
	 */
	public static final Character ORG_RELA_SIGN = Character.valueOf('_');
	
	public static final Character NAME_AND_NUMBER = Character.valueOf('|');

	/**
	 * 科目维度中动态科目的标示符，一般指 '@'
	 */
	public static final Character ACCT_ANALYSIS_NUMBER=Character.valueOf('@');

	/**
	 * A single double-quote character, stored in boxed form like the others.
	 */
	public static final Character DOUBLE_QUOTATION_MARKS= Character.valueOf('\"');

	public static final Character S_SPLIT= Character.valueOf('#');
	
	public static final Character COLON_SPLIT= Character.valueOf(':');
	
	/**
	 * Separates a dimension from its member, as in Account.R1003.
	 */
	public static final Character DIM_MEMB_SEPARATOR= Character.valueOf('.');

	/**
	 * The same '@' as ACCT_ANALYSIS_NUMBER.
	 */
	public static final Character AT_SIGN = Character.valueOf('@');
}
