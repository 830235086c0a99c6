/*
 * Holds shared delimiter strings for joining and splitting long numbers, name-number pairs and
 * persisted values.
 */
package kd.epm.eb.common.constant;

public final class SystemSeparator {
    //维度长编码分割符号
    public static final String LONGNUMBER_SEPARAROT = "!";
    //维度编码拼接与原始编码区分
    public static final String TEMP_V = "!";
    //调整科目拼接分隔符号
    public static final String ADJUST_ACCOUNT = ";";
    //组织起源与组织的分隔符号
    public static final String ORG_RELA_SIGN = "_";
    //名称编码分隔符号
    public static final String NAME_AND_NUMBER = "|";
    //名称编码分隔符号转译后
    public static final String TRANS_NAME_AND_NUMBER = "\\|";
    //指标分配分析用户数值持久封装的间隔符号，长编码科目长编码@降级单位@分析用户科目长编码
    public static final String ACCT_ANALYSIS_NUMBER = "@";

    /**
     * This is the regex form of a dot for String.split, where a bare "." would match every
     * character. DIM_MEMB_SEPARATOR below is the literal dot used for joining.
     */
    public static final String DOT_SPLIT  = "\\.";


    public static final String DOUBLE_QUOTATION_MARKS = "\"";

    public static final String S_SPLIT  = "#";
    public static final String COLON_SPLIT = ":";

    //维度成员分割标识符
    public static final String DIM_MEMB_SEPARATOR = ".";
    /**
     * It has the same character as ACCT_ANALYSIS_NUMBER.
     */
    public static final String AT_SIGN = "@";

}
