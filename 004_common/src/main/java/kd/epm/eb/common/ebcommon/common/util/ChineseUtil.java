/*
 * Classifies a character as Chinese punctuation by its Unicode block alone.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * 中文字符工具
 */
public class ChineseUtil {

    /**
     * 是否为中文（全角）标点符号，如 ，。；：（）“”【】
     */
    public static boolean isChinesePunctuation(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        // Block membership alone decides, so ASCII ',' returns false, while fullwidth letters and
        // digits in the halfwidth and fullwidth forms block return true.
        return ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || ub == Character.UnicodeBlock.VERTICAL_FORMS;
    }
}
