/*
 * Defines the separator characters and strings used to build and split codes: some are chars for
 * joining, others regex-escaped strings for String.split.
 */
package kd.epm.eb.common.ebcommon;

/**
 * 系统分隔符
 */
public final class SystemSeparator {

    // 长编码的分隔符
    public final static char LONGNUMBER_SEPARAROT = '!';
    public final static String TEMP_V = "!";

    /*** 会计科目的分隔符**/
    public final static String ADJUST_ACCOUNT = ";";

    /**组织关系分隔符**/
    public final static String ORG_RELA_SIGN = "_";

    /**科目成员的名称，单据编码的分隔符**/
    public final static char NAME_AND_NUMBER = '|';
    /**
     * Escaped because String.split takes a regex in which a bare | means alternation.
     */
    public final static String TRANS_NAME_AND_NUMBER = "\\|";

    public final static String ACCT_ANALYSIS_NUMBER = "@";

    /**
     * Escaped so split breaks on a literal dot instead of on any character.
     */
    public final static String DOT_SPLIT = "\\.";

    public final static char DOUBLE_QUOTATION_MARKS = '\"';
    public final static char S_SPLIT = '#';
    public final static String COLON_SPLIT = ":";

    /**
     * (维度1.维度成员1.维度2.维度成员2**
     */
    public final static char DIM_MEMB_SEPARATOR = '.';

    public final static String AT_SIGN = "@";

}
