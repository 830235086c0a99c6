/*
 * Turns arbitrary objects into strings, numbers, booleans, dates and Long arrays without throwing.
 * The numeric converters all go through toBigDecimal, so a value parses the same way whether it is
 * then read as a Long, Integer, Double or BigInteger. Any value toBigDecimal rejects becomes null
 * or the given default. toBool and toDate apply their own rules, and toLongArray applies toLong to
 * each element.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;

import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 类型转换工具：各方法对 null 或无法转换的值返回 null（或给定的默认值），不抛出异常。
 */
public class Convert {

    private Convert() {
    }

    /**
     * 转为字符串；null 返回 null
     */
    public static String toStr(Object value) {
        return toStr(value, null);
    }

    /**
     * 转为字符串；null 返回默认值
     */
    public static String toStr(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids scientific notation, so new BigDecimal("1E+3") gives "1000"
            // rather than "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static Long toLong(Object value) {
        return toLong(value, null);
    }

    public static Long toLong(Object value, Long defaultValue) {
        BigDecimal number = toBigDecimal(value);
        // longValue drops any fraction, so "12.9" gives 12; the default is used only when
        // toBigDecimal returns null.
        return number == null ? defaultValue : Long.valueOf(number.longValue());
    }

    public static Integer toInt(Object value) {
        return toInt(value, null);
    }

    public static Integer toInt(Object value, Integer defaultValue) {
        BigDecimal number = toBigDecimal(value);
        // intValue truncates the same way, and a value outside the int range keeps only its low 32
        // bits instead of failing.
        return number == null ? defaultValue : Integer.valueOf(number.intValue());
    }

    public static Double toDouble(Object value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : Double.valueOf(number.doubleValue());
    }

    public static BigInteger toBigInteger(Object value) {
        // A BigInteger is returned as is; everything else goes through toBigDecimal, and
        // toBigInteger drops the fraction.
        if (value instanceof BigInteger) {
            return (BigInteger) value;
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : number.toBigInteger();
    }

    /**
     * 转为 BigDecimal：数字直接转换，布尔值为 1/0，文本去掉空白与千分位逗号后解析；无法转换时返回 null
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        // Integral boxed types convert exactly through their long value.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Float and Double are read from their own toString, so 0.1d becomes exactly 0.1 rather
        // than its binary expansion. NaN and infinities return null first, because new BigDecimal
        // would throw on their text.
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Any other object is parsed from its trimmed text with commas removed, so " 1,234.50 "
        // gives 1234.50; an empty result or a NumberFormatException gives null instead of
        // propagating.
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean toBool(Object value) {
        return toBool(value, null);
    }

    /**
     * 转为布尔值：true/yes/y/ok/1/是/对/真 为真，false/no/n/0/否/错/假 为假（不区分大小写），数字非 0 为真；
     * 其他值返回默认值
     */
    public static Boolean toBool(Object value, Boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, so 0.0 and 0L are false while 2 or -1 are true.
            return ((Number) value).doubleValue() != 0;
        }
        // Text is trimmed and lower-cased before matching, so " YES " is true; text such as "2"
        // matches no case and returns defaultValue.
        String text = value.toString().trim().toLowerCase();
        switch (text) {
            case "true":
            case "yes":
            case "y":
            case "ok":
            case "1":
            case "是":
            case "对":
            case "真":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "n":
            case "0":
            case "否":
            case "错":
            case "假":
                return Boolean.FALSE;
            default:
                return defaultValue;
        }
    }

    /**
     * 转为日期：Date 原样返回，数字按毫秒数，文本按 {@link ConvertUtils#toDate} 支持的格式解析；无法转换时返回 null
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is taken as milliseconds since the epoch, so 0 gives the epoch itself.
            return new Date(((Number) value).longValue());
        }
        // Only runtime failures from ConvertUtils.toDate are turned into null; whatever it returns
        // otherwise is passed through.
        try {
            return ConvertUtils.toDate(value.toString().trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 转为 Long 数组：集合与数组逐个转换（无法转换的为 null），单个值得到一个元素的数组，null 得到空数组
     */
    public static Long[] toLongArray(Object value) {
        if (value == null) {
            return new Long[0];
        }
        // Elements are converted in the collection's iteration order, and one that toLong cannot
        // read stays null in its slot, so the result length always equals the input size.
        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            Long[] result = new Long[collection.size()];
            int i = 0;
            for (Object item : collection) {
                result[i++] = toLong(item);
            }
            return result;
        }
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            Long[] result = new Long[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = toLong(array[i]);
            }
            return result;
        }
        // A primitive long array is boxed element by element with no parsing.
        if (value instanceof long[]) {
            long[] array = (long[]) value;
            Long[] result = new Long[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = array[i];
            }
            return result;
        }
        // Anything else, including a single string, becomes a one-element array holding toLong of
        // it, which may be null.
        return new Long[]{toLong(value)};
    }
}
