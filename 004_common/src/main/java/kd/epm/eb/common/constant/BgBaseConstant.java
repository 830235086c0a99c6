/*
 * Provides shared char separators and bracket pairs, two named database routes, dotted field
 * suffixes, a few numeric and string literals and an export cache lifetime. The separators here
 * are chars, unlike the String forms in BgControlConstant, so they suit char comparisons and
 * String.indexOf(char). ENTER and LINE_FEED are given by code point, 13 and 10, which are '\r' and
 * '\n'. The cache lifetime works out to 60*60*24*2 = 172800 seconds, which is two days.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

import kd.bos.db.DBRoute;

/**
 * @description: 占用公共常量类
 */

public class BgBaseConstant {
    /** 最大数据集支持维度个数 */
    public final static int MAX_DATASET_DIMS = 17;

    /** 分隔符，感叹号 */
    public final static char SEP_EXCLAMATION_MARK = '!';
    /** 分隔符，小数点 */
    public final static char SEP_DECIMAL_MARK  = '.';
    /** 分隔符，下划线 */
    public final static char SEP_UNDERLINE_MARK = '_';
    /** 分隔符，破折号 */
    public final static char SEP_ABSTRACT_MARK = '-';
    /** 分隔符，逗号 */
    public final static char SEP_COMMA_MARK = ',';
    /** 分隔符，中文逗号 */
    public final static char SEP_COMMA_MARK_CHS = '，';
    /** 分隔符，百分号 */
    public final static char SEP_PERCENT_MARK = '%';
    /** 分隔符，@ */
    public final static char SEP_AT_MARK = '@';
    /** 分隔符，# */
    public final static char SEP_POUND_MARK = '#';
    /** 分隔符，单引号 */
    public final static char SEP_SINGLE_QUOTATION_MARK = '\'';
    /** 分隔符，符号` */
    public final static char SEP_OLAP_MARK = '`';
    /** 分隔符，空格 */
    public final static char SEP_SPACE_MARK = ' ';
    /** 分隔符，半角分号 */
    public final static char SEP_SEMICOLON_MARK = ';';

    /** 左圆括号“(” */
    public final static char LEFT_PARENTHESIS = '(';
    /** 右圆括号“)” */
    public final static char RIGHT_PARENTHESIS = ')';

    /** 左方括号“[” */
    public final static char LEFT_BRACKET = '[';
    /** 右方括号“]” */
    public final static char RIGHT_BRACKET = ']';

    /** 左花括号“{” */
    public final static char LEFT_BRACE = '{';
    /** 右花括号“}” */
    public final static char RIGHT_BRACE = '}';
    /** 回车*/
    public final static char ENTER = (char) 13;
    /** 换行*/
    public final static char LINE_FEED = (char) 10;

    /**
     * Route named "epm", the same name BCMConstant.DBROUTE uses, though that one is made with the
     * DBRoute constructor rather than DBRoute.of.
     */
    public static final DBRoute epm = DBRoute.of("epm");

    public static final DBRoute bcm = DBRoute.of("bcm");

    public final static String NULL_STR = "";
    /**
     * Suffixes appended to a reference property to reach its id, number or name; for example,
     * "entity" + FIELD_NUMBER gives "entity.number".
     */
    public final static String FIELD_ID = ".id";
    public final static String FIELD_NUMBER = ".number";
    public final static String FIELD_NAME = ".name";
    public final static String COMMA_STR = ",";

    /**
     * Minus one with scale 0; multiplying by it flips the sign and keeps the other operand's
     * scale, e.g. 25.00 becomes -25.00.
     */
    public final static BigDecimal NEG_ONE = new BigDecimal("-1");
    public final static String ZERO_STR = "0";
    public final static String ONE_STR = "1";

    /**
     * String form of SEP_EXCLAMATION_MARK, the separator named for long numbers, so
     * "a!b".split(LONGNUM_SPLIT_SIGN) gives "a" and "b".
     */
    public final static String LONGNUM_SPLIT_SIGN = "!";
    /**
     * 导出文件缓存时间（秒）
     */
    public final static int TEMPLATE_FILE_EXPIRE_TIME = 60 * 60 * 24 * 2;
    public static final String PREFIX_COSMIC = "._inv";
}
