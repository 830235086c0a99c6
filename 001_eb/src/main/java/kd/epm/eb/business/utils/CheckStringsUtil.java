/*
 * Validates codes against fixed regular expressions, one compiled Pattern per rule, with several
 * public checkers sharing a pattern. Every checker goes through matches, so a null input never
 * matches. check returns the inverse of a match, so true means the code is not valid.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * 编码格式校验
 */
public class CheckStringsUtil {

    /**
     * 数字、半角字母、小数点组成，不能有两个连续的小数点，不能以小数点开头和结尾
     */
    private static final Pattern NUMBER_DOT = Pattern.compile("^[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*$");

    /**
     * 数字、字母和下划线组成，不能以下划线开头和结尾
     */
    private static final Pattern NUMBER_UNDERLINE = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9_]*[A-Za-z0-9])?$");

    /**
     * 只包含半角数字和半角字母
     */
    private static final Pattern NUMBER_LETTER = Pattern.compile("^[A-Za-z0-9]+$");

    /**
     * 只包含半角数字和半角字母，不以数字开头
     */
    private static final Pattern LETTER_START = Pattern.compile("^[A-Za-z][A-Za-z0-9]*$");

    /**
     * 属性值编码：半角数字、字母开头，之后可包含下划线、小数点和减号，不含中文
     */
    private static final Pattern CUSTOM_PROPERTY = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.\\-]*$");

    /**
     * matches() requires the whole string to fit, not just a part of it.
     */
    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    /**
     * 编码只能包含数字、字母和下划线，且不能以下划线开头和结尾
     */
    public static boolean checkNumber4(String number) {
        return matches(NUMBER_UNDERLINE, number);
    }

    /**
     * 编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾
     */
    public static boolean checkNumber(String number) {
        return matches(NUMBER_DOT, number);
    }

    /**
     * 编码只可包含半角数字和半角字母（允许数字开头）
     */
    public static boolean checkAllowNumStart(String value) {
        // Uses the same pattern as checkNumber5, so both give the same answer for any input.
        return matches(NUMBER_LETTER, value);
    }

    /**
     * 编码只可包含半角数字和半角字母
     */
    public static boolean checkNumber5(String number) {
        return matches(NUMBER_LETTER, number);
    }

    /**
     * 编码是否不合规：只可包含半角数字和半角字母，且不可以数字开头
     *
     * @return 不合规时返回 true
     */
    public static boolean check(String number) {
        // For example, "1abc" and null both give true, and "abc1" gives false.
        return !matches(LETTER_START, number);
    }

    /**
     * 属性值编码不能包含中文、特殊字符，且不能以特殊字符开头
     */
    public static boolean checkAllowNumStartForCustonProperty(String custom_number) {
        // For example, "1a-b.c_d" passes, and "-a" or an empty string fails.
        return matches(CUSTOM_PROPERTY, custom_number);
    }
}
