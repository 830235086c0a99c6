/*
 * Static string helpers: null-tolerant equality, first-match and all-match substring replacement,
 * splitting that keeps empty pieces, simple class names, alias display text, UTF-8 encoding and a
 * digit check for amounts. The methods share no state and work only on their arguments.
 */
package kd.epm.eb.ebSpread.common.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class StringUtil {

    /**
     * 空字符串常量
     */
    public static final String EMPTY_STRING = "";

    public static final String RETURN = "\r\n";

    /**
     * 判断字符串为空
     *
     * @param str
     * @return
     */
    public static final boolean isEmptyString(String str) {
        return (str == null || str.length() == 0);
    }

    public static final boolean equals(String str1, String str2) {
        // Two nulls count as equal, and a null never equals a non-null string.
        if (null == str1)
            return null == str2;
        return str1.equals(str2);
    }

    public static final boolean equalsIgnoreCase(String str1, String str2) {
        if (null == str1)
            return null == str2;
        return str1.equalsIgnoreCase(str2);
    }


    /**
     * 替换第一个匹配
     *
     * @param source      原字符串
     * @param subStr      子字符串
     * @param replacement 替换字符串
     * @return 替换后字符串
     */
    public static String replaceFirst(String source,
                                      String subStr, String replacement) {
        // A null source or subStr throws NullPointerException. An empty subStr, or one longer than
        // source, returns source unchanged.
        int sublen = subStr.length();
        int srclen = source.length();
        if (sublen == 0 || srclen < sublen) {
            return source;
        }

        int index = source.indexOf(subStr);
        if (index == -1) {
            return source;
        }
        return source.substring(0, index) + replacement
                + source.substring(index + sublen, srclen);
    }

    /**
     * 替换字符串
     *
     * @param source
     * @param subStr
     * @param replacement
     * @param matchFull
     * @param matchCase
     * @return
     */
    public static String replace(String source, String subStr,
                                 String replacement, boolean matchFull, boolean matchCase) {
        // With matchFull, or a null or empty subStr, the result is the replacement whatever source
        // holds. A null or empty source also yields the replacement rather than itself.
        if (matchFull || isEmptyString(subStr))
            return replacement;
        if (isEmptyString(source))
            return replacement;

        String formulaForCompare = source;
        String valueForFind = subStr;
        // A case-insensitive search runs on lower-cased copies, while the replacements are written
        // into the original text at the indexes found there.
        if (!matchCase) {
            formulaForCompare = formulaForCompare.toLowerCase();
            valueForFind = valueForFind.toLowerCase();
        }

        int vLen = valueForFind.length();
        int index = formulaForCompare.lastIndexOf(valueForFind);
        // 找不到，直接返回
        if (index < 0)
            return source;

        StringBuilder sb = new StringBuilder(source);
        // Matches are replaced from last to first, so indexes not yet used stay valid after each
        // replacement changes the length. For example, "aXbX" with "X" replaced by "YY" becomes
        // "aXbYY" at index 3 and then "aYYbYY" at index 1.
        while (index != -1) {
            sb.replace(index, index + vLen, replacement);
            index = formulaForCompare.lastIndexOf(valueForFind, index - 1);
        }
        return sb.toString();
    }

    public static String replace(String source, String subStr,
                                 String replacement) {
        return replace(source, subStr, replacement, false, true);
    }

    /**
     * 包含字符源
     *
     * @param filter
     * @param source
     * @return
     */
    public static boolean indexOf(String filter, char source) {
        boolean b = false;
        // A null filter gives false.
        if (filter != null && filter.indexOf(source) != -1)
            b = true;
        return b;
    }

    /**
     * 获取类型名称
     *
     * @param cls
     * @return
     */
    public static final String getClassName(Class cls, boolean full) {
        // Keeps the text after the last dot, so java.lang.String gives "String". A name with no
        // dot is returned whole.
        String fullName = cls.getName();
        int index = fullName.lastIndexOf('.');
        if (index == -1)
            return fullName;
        return fullName.substring(index + 1);
    }

    /**
     * 获取类型名称
     *
     * @param obj
     * @return
     */
    public static final String getClassName(Object obj, boolean full) {
        return getClassName(obj.getClass(), full);
    }

    /**
     * 获取显示名称
     *
     * @param name
     * @param alias
     * @return
     */
    public static final String getDisplayName(String name, String alias) {
        // Name "code" with alias "Code" gives "Code(code)". A null or empty alias gives just the
        // name.
        if (alias == null || alias.length() == 0)
            return name;
        else
            return alias + "(" + name + ")";
    }

    /**
     * splits the provided text into array, using the given separator.
     * <p>
     * The separator is not included in the returned String array.
     * </p>
     *
     * @param str the String to parse, may be null
     * @param sep the separator
     * @return an array of parsed Strings, <code>null</code> if null String
     * input
     */
    public static String[] splitString(String str, String sep) {
        if (str == null) {
            return null;
        }

        List list = new ArrayList(10);
        // Get all buffers need to be processed.
        int lastIndex = 0;
        int sepLen = sep.length();
        int index;
        // Each occurrence ends one piece, and lastIndex then skips the whole separator. For
        // example, "a,,b" split on "," gives "a", "" and "b".
        while ((index = str.indexOf(sep, lastIndex)) != -1) {
            list.add(str.substring(lastIndex, index));
            lastIndex = index + sepLen;
        }

        // A trailing separator adds one empty piece, so "a," gives "a" and "". An empty input
        // gives one empty string.
        if (lastIndex != str.length()) {
            list.add(str.substring(lastIndex));
        } else {
            list.add("");
        }

        String[] strArray = new String[list.size()];
        return (String[]) list.toArray(strArray);
    }

    public static byte[] getBytes(String string)
            throws UnsupportedEncodingException {
        // UTF-8 is a charset every Java platform must support, so the declared exception does not
        // occur here.
        return string.getBytes("UTF-8");
    }

    public static boolean checkNumber(String amtValue) {
        int dotCount = 0;
        if (StringUtils.isEmpty(amtValue)) {
            return false;
        }
        // Scans from right to left and accepts digits plus at most one dot. A minus at index 0
        // returns true once the rest has passed. For example, "-1.5" is true, "1.2.3" fails at the
        // second dot and "1a" fails at 'a'. A lone "-" or "." is accepted.
        int i = amtValue.length();
        while (--i >= 0) {
            final char c = amtValue.charAt(i);
            if (i == 0 && c == '-') {
                return true;
            }
            if (c == '.') {
                ++dotCount;
                if (dotCount >= 2) {
                    return false;
                }
                continue;
            }

            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}
