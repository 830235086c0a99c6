/*
 * Null-tolerant string and collection helpers: emptiness and equality tests, joining, splitting,
 * digit checks, date detection, truncation, and placeholder or regex replacement. isDate is the
 * fixed-pattern step that DateTimeUtils.parseToDate tries before its other parsers.
 */
package kd.epm.eb.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 字符串工具
 */
public class StringUtils {

    public static final String EMPTY = "";

    /**
     * 可识别的日期格式，按顺序尝试
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy年MM月dd日"};

    private StringUtils() {
    }

    /**
     * 是否为空：null、空字符串、空集合、空 Map、空数组为空
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Only length is checked, so a text of spaces is not empty; pass it through
            // toTrimString first to treat blanks as empty.
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        // Anything else is empty only when its toString is empty, and a primitive array such as
        // int[] is not an Object[], so it is never empty here.
        return value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * 两个值是否相等：都为 null 时相等，字符序列按内容比较
     */
    public static boolean equals(Object value1, Object value2) {
        if (value1 instanceof CharSequence && value2 instanceof CharSequence) {
            // Lets a StringBuilder and a String with the same characters compare equal, which
            // Objects.equals would not.
            return value1.toString().contentEquals((CharSequence) value2);
        }
        return Objects.equals(value1, value2);
    }

    public static boolean notEquals(String value1, String value2) {
        return !equals(value1, value2);
    }

    /**
     * 用分隔符连接各元素，null 元素为空串；集合为 null 时返回 null
     */
    public static String join(Iterable<?> values, String separator) {
        if (values == null) {
            return null;
        }
        return join(values.iterator(), separator);
    }

    public static String join(Iterable<?> values, char separator) {
        return join(values, String.valueOf(separator));
    }

    public static String join(Object[] values, String separator) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Separators are kept around null elements: a, null, b joined by "," gives "a,,b"; a
            // null separator joins with nothing between items.
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (values[i] != null) {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] values, char separator) {
        return join(values, String.valueOf(separator));
    }

    private static String join(Iterator<?> iterator, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (iterator.hasNext()) {
            if (!first && separator != null) {
                sb.append(separator);
            }
            Object value = iterator.next();
            if (value != null) {
                sb.append(value);
            }
            first = false;
        }
        return sb.toString();
    }

    /**
     * 是否全部由数字组成；null 或空串为否
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, while a sign or decimal
            // point fails, so "-1" and "1.5" are not numeric.
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按逗号拆分为列表，各项去掉两端空白，空项略去；null 得到空列表
     */
    public static List<String> asList(String value) {
        List<String> list = new ArrayList<>(16);
        if (value == null) {
            return list;
        }
        // " a, ,b" splits into " a", " " and "b" and yields [a, b].
        for (String item : value.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }

    /**
     * 文本是日期时返回对应的日期（如 2024-01-31、2024/01/31 12:00:00），否则返回 null
     */
    public static Date isDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String text = value.trim();
        for (String pattern : DATE_PATTERNS) {
            // A new non-lenient format per pattern, so an impossible month such as 13 is rejected
            // instead of rolled over; parsing uses the default time zone.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // the whole text must be a date, not just its beginning
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * 截取前 maxLength 个字符，用于限制写入字段的长度；null 返回 null
     */
    public static String substring(String value, int maxLength) {
        // A negative maxLength leaves the text whole; "abcdef" with 3 gives "abc".
        if (value == null || maxLength < 0 || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    /**
     * 按位置填充提示文本的占位符：%1 为第一个参数，%2 为第二个，依此类推；text 为空时原样返回
     */
    public static String replace(String text, String... args) {
        if (isEmpty(text) || args == null) {
            return text;
        }
        String result = text;
        // Filled from the highest index down so %10 is replaced before %1 could take its first two
        // characters; null arguments become empty text.
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, args[i - 1] == null ? "" : args[i - 1]);
        }
        return result;
    }

    /**
     * 依次按正则替换：键为正则表达式，值为替换文本
     */
    public static String replace(String text, Map<String, String> replaceArgs) {
        if (text == null || replaceArgs == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : replaceArgs.entrySet()) {
            // Values go through replaceAll, so $ and backslash in a value have special meaning;
            // entries run in the map's iteration order and later patterns see the results of
            // earlier ones.
            result = result.replaceAll(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    public static boolean isEmptyArray(String[] values) {
        return values == null || values.length == 0;
    }

    /**
     * 转为去掉两端空白的字符串；null 得到空串
     */
    public static String toTrimString(Object value) {
        return value == null ? EMPTY : value.toString().trim();
    }

    /**
     * 转为字符串；null 得到空串
     */
    public static String toNoEmptyString(Object value) {
        return value == null ? EMPTY : value.toString();
    }
}
