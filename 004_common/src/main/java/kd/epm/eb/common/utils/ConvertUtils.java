/*
 * Turns loosely typed values such as numbers, strings, epoch millis and dates into BigDecimal,
 * Date, Long or formatted strings, and evaluates filter-style rules (equal, compare, contains, in,
 * empty) between two arbitrary values. equalValue and compareValue branch on the runtime type of
 * the first value and coerce the second to that type through Convert; Dates are coerced through
 * toDate instead. String parsing and formatting of dates use the system default time zone. Strings
 * of the form /OADate(n)/ count days from 30 Dec 1899; convertToOADate reads that base date from a
 * static field set once at class load.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QEmptyValue;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * @describe 数据转换工具类
 */
public class ConvertUtils {

    /**
     * Returns null for null input, for an infinite or NaN Double, and for text that is not a
     * number, so callers must null-check rather than catch NumberFormatException.
     */
    public static BigDecimal toDecimal(Object numeric) {
        if (numeric == null) {
            return null;
        }

        BigDecimal value = null;

        if (numeric instanceof BigDecimal) {
            value = (BigDecimal) numeric;
        } else if (numeric instanceof Double) {
            Double doubleValue = (Double) numeric;
            if (!doubleValue.isInfinite() && !doubleValue.isNaN()) {
                // Going through Double.toString keeps the short decimal form, so 0.1d becomes 0.1
                // instead of the long binary expansion new BigDecimal(double) would produce.
                value = new BigDecimal(doubleValue.toString());
            }
        } else if (numeric instanceof Number) {
            // Other Number types use their own toString; for example Integer 7 becomes 7 and Float
            // 1.5f becomes 1.5.
            value = new BigDecimal(numeric.toString());
        } else {
            try {
                // Any other object is parsed from its trimmed text, so " 12.50 " becomes 12.50; a
                // parse failure leaves value null.
                value = new BigDecimal(numeric.toString().trim());
            } catch (NumberFormatException ex) {
                //ignore the ex
            }
        }

        return value;
    }

    private static final DateTimeFormatter dtf1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter df2 = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter DF_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * String.matches must match the whole input, so "/OADate(43831)/" and "/OADate(-3)/" pass but
     * "OADate(5)" without slashes does not.
     */
    private static final String OA_MATCHES = "/OADate\\(-?\\d+\\)/";

    /**
     * Stays null if the static parse fails, in which case convertToOADate returns null for every
     * input.
     */
    private static Date OABaseDate = null;

    private static final String OADATE_STR = "/OADate(%d)/";

    static {
        try {
            // Parsed in the default time zone, giving midnight local time on 30 Dec 1899.
            OABaseDate = new SimpleDateFormat("dd MM yyyy").parse("30 12 1899");
        } catch (ParseException e) {

        }
    }

    /**
     * Date is returned as is and Long is read as epoch millis; any other non-String type, such as
     * Integer, yields null.
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }

        Date datetime = null;
        if (value instanceof Date) {
            datetime = (Date) value;
        } else if (value instanceof Long) {
            datetime = new Date((Long) value);
        } else if (value instanceof String) {
            try {
                // Formats are tried in a fixed order and the first success wins; each is read as
                // local time in the system default zone.
                LocalDateTime ldt = LocalDateTime.parse((String) value, dtf1);
                datetime = Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
            } catch (Exception ex) {
                try {
                    // Without a formatter this is ISO yyyy-MM-dd, so "2020-01-31" becomes local
                    // midnight of that day.
                    LocalDate ld = LocalDate.parse((String) value);
                    if (ld != null) {
                        datetime = Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    }
                } catch (Exception e) {
                }
            }
            // 不是 yyyy-MM-dd HH:mm:ss 类型
            if (datetime == null) {
                try {
                    // Slash forms come next: "2020/01/31 08:00:00", then "2020/01/31" as local
                    // midnight.
                    LocalDateTime ldt = LocalDateTime.parse((String) value, dtf2);
                    datetime = Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
                } catch (Exception ex) {
                    try {
                        LocalDate ld = LocalDate.parse((String) value, df2);
                        if (ld != null) {
                            datetime = Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // 不是 yyyy/MM/dd HH:mm:ss 类型
            if (datetime == null) {
                try {
                    // Last fallback reads the text as epoch millis, so "0" gives
                    // 1970-01-01T00:00Z; text that fits no rule leaves the result null.
                    long time = Long.parseLong((String) value);
                    datetime = new Date(time);
                } catch (NumberFormatException ex) {
                }
            }
        }

        return datetime;
    }


    /**
     * Returns null for empty input, for text not matching OA_MATCHES, or if the base date cannot
     * be parsed.
     */
    public static Date from(String OADate) {
        if (StringUtils.isEmpty(OADate)) {
            return null;
        }
        if (OADate.matches(OA_MATCHES)) {
            Pattern pattern = Pattern.compile("-?\\d+");
            Matcher matcher = pattern.matcher(OADate);
            if (matcher.find()) {
                // For example "/OADate(2)/" gives 2.0 days, and adding them to 30 Dec 1899 yields
                // 1 Jan 1900 at local midnight.
                double dateValue = Double.parseDouble(matcher.group());
                // mantissa is the fractional part of the day count; for the whole-number counts
                // OA_MATCHES admits it is 0, so the hour, minute and second additions are 0.
                double mantissa = dateValue - (long) dateValue;
                double hour = mantissa * 24;
                double min = (hour - (long) hour) * 60;
                double sec = (min - (long) min) * 60;
                try {
                    SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
                    Date baseDate = myFormat.parse("30 12 1899");
                    Calendar c = Calendar.getInstance();
                    c.setTime(baseDate);
                    // Calendar.add with a negative count moves backwards, so "/OADate(-1)/" gives
                    // 29 Dec 1899.
                    c.add(Calendar.DATE, (int) dateValue);
                    c.add(Calendar.HOUR, (int) hour);
                    c.add(Calendar.MINUTE, (int) min);
                    c.add(Calendar.SECOND, (int) sec);
                    return c.getTime();
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static String convertToOADate(Date date) {

        if (date == null || OABaseDate == null) {
            return null;
        }

        // The calendar follows the locale of the current request language and is used only to read
        // the hour, minute and second of the date.
        Calendar calendar = Calendar.getInstance(RequestContext.get().getLang().getLocale());
        calendar.setTime(date);
        // 相对于30 12 1899的天数
        Long days = TimeUnit.DAYS.convert(date.getTime() - OABaseDate.getTime(), TimeUnit.MILLISECONDS);
        Double oaDate = days + calendar.get(Calendar.HOUR_OF_DAY) / 24d + calendar.get(Calendar.MINUTE) / 1440d + calendar.get(Calendar.SECOND) / 86400d;

        // intValue keeps only the whole-day part: noon on 1 Jan 1900 gives 2 + 0.5 = 2.5 and is
        // written as "/OADate(2)/".
        return String.format(OADATE_STR, oaDate.intValue());
    }

    /**
     * Uses the same yyyy-MM-dd HH:mm:ss pattern that toDate tries first, so the output parses back
     * to the same second.
     */
    public static String toString(Date date) {
        if (date == null) {
            return null;
        }
        LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        return localDateTime.format(dtf1);
    }

    /**
     * Date-only yyyy-MM-dd text, in the same form that toDate parses through LocalDate.parse.
     */
    public static String toDateString(Date date) {
        if (date == null) {
            return null;
        }
        LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        return localDateTime.format(DF_DATE);
    }

    /**
     * null maps to 0L, not null. Other values are parsed from their text, so "12" gives 12, while
     * "1.5" or "abc" raise KDBizException with conversionFailed wrapping the cause.
     */
    public static Long toLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        try {
            return Long.valueOf(obj.toString());
        } catch (Throwable ex) {
            throw new KDBizException(ex, BosErrorCode.conversionFailed);
        }

    }

    public static boolean equalValue(Object value1, Object value2) {
        // A QEmptyValue in the second slot means "is empty" and matches only a null first value.
        if (value2 instanceof QEmptyValue) {
            return value1 == null;
        }

        if ((value1 == null && value2 == null) || value1 == value2) {
            return true;
        }
        if ((value1 == null && value2 != null) || (value1 != null && value2 == null)) {
            return false;
        }

        // 使用compareTo而不是equals
        if (value1 instanceof Double) {
            // compareTo after coercion ignores the second value's type, so Double 1.0 equals the
            // String "1".
            return ((Double) value1).compareTo(Convert.toDouble(value2)) == 0;
        } else if (value1 instanceof String) {
            return value1.equals(Convert.toStr(value2));
        } else if (value1 instanceof BigDecimal) {
            // BigDecimal compareTo ignores scale, so 1.0 equals 1.00, where equals would return
            // false.
            return ((BigDecimal) value1).compareTo(Convert.toBigDecimal(value2)) == 0;
        } else if (value1 instanceof Long) {
            return ((Long) value1).compareTo(Convert.toLong(value2)) == 0;
        } else if (value1 instanceof Integer) {
            return ((Integer) value1).compareTo(Convert.toInt(value2)) == 0;
        } else if (value1 instanceof Date) {
            // Coercing through toDate lets a Date match its "yyyy-MM-dd HH:mm:ss" text, provided
            // the Date has no milliseconds.
            return (value1.equals(toDate(value2)));
        } else if (value1 instanceof BigInteger) {
            return ((BigInteger) value1).compareTo(Convert.toBigInteger(value2)) == 0;
        } else if (value1 instanceof Boolean) {
            return ((Boolean)value1).compareTo(Convert.toBool(value2)) == 0;
        } else {
            // Types not listed fall back to plain equals with no coercion.
            return value1.equals(value2);
        }
    }

    /**
     * Null sorts before any non-null value; non-null pairs are compared after coercing value2 to
     * value1's type, as in equalValue.
     */
    public static int compareValue(Object value1, Object value2) {
        if ((value1 == value2) || (value1 == null && value2 == null)) {
            return 0;
        }
        if (value1 != null && value2 == null) {
            return 1;
        }
        if (value1 == null && value2 != null) {
            return -1;
        }
        if (value1 instanceof Double) {
            return ((Double) value1).compareTo(Convert.toDouble(value2));
        } else if (value1 instanceof String) {
            return ((String) value1).compareTo(Convert.toStr(value2));
        } else if (value1 instanceof BigDecimal) {
            return ((BigDecimal) value1).compareTo(Convert.toBigDecimal(value2));
        } else if (value1 instanceof Long) {
            return ((Long) value1).compareTo(Convert.toLong(value2));
        } else if (value1 instanceof Integer) {
            return ((Integer) value1).compareTo(Convert.toInt(value2));
        } else if (value1 instanceof Date) {
            return ((Date) value1).compareTo(ConvertUtils.toDate(value2));
        } else if (value1 instanceof BigInteger) {
            return ((BigInteger) value1).compareTo(Convert.toBigInteger(value2));
        } else if (value1 instanceof Boolean) {
            return ((Boolean)value1).compareTo(Convert.toBool(value2));
        } else {
            // Unlisted types report 0, so they count as equal when sorting.
            return 0;
        }
    }

    /**
     * 包含规则
     *
     * @param value1
     * @param value2
     * @return
     */
    public static boolean contains(Object value1, Object value2) {
        // Either side null gives false. A String is tested for a substring, e.g. "abcd" contains
        // "bc"; against a collection any one element suffices. A Collection is tested for
        // membership or containsAll. Other first types give false.
        if (value1 == null || value2 == null) {
            return false;
        }
        if (value1 instanceof String) {
            if (!(value2 instanceof Collection)) {
                return ((String) value1).indexOf(Convert.toStr(value2)) >= 0;
            } else {
                Collection _value2 = (Collection) value2;
                for (Object __value2 : _value2) {
                    // Recurses per element; an empty collection, or one with no matching element,
                    // falls through to false.
                    if (contains(value1, __value2)) {
                        return true;
                    }
                }
            }
        } else if (value1 instanceof Collection) {
            if (value2 instanceof Collection) {
                // containsAll is true for an empty second collection.
                return ((Collection) value1).containsAll((Collection) value2);
            } else {
                return ((Collection) value1).contains(value2);
            }
        }
        return false;
    }

    /**
     * 不包含规则
     *
     * @param value1
     * @param value2
     * @return
     */
    public static boolean notContains(Object value1, Object value2) {
        // Not the negation of contains: null on either side, and a first value that is neither
        // String nor Collection, also return false.
        if (value1 == null || value2 == null) {
            return false;
        }
        if (value1 instanceof String) {
            if (value2 instanceof Collection) {
                Collection _value2 = (Collection) value2;
                // True only if no element is a substring; an empty collection gives true.
                for (Object __value2 : _value2) {
                    if (contains(value1, __value2)) {
                        return false;
                    }
                }
                return true;
            }
            return ((String) value1).indexOf(Convert.toStr(value2)) == -1;
        } else if (value1 instanceof Collection) {
            if (value2 instanceof Collection) {
                return !((Collection) value1).containsAll((Collection) value2);
            } else {
                return !((Collection) value1).contains(value2);
            }
        } else {
            return false;
        }
    }

    /**
     * 是包含规则
     *
     * @param value1
     * @param value2
     * @return
     */
    public static boolean in(Object value1, Object value2) {
        // Reverses the roles of contains: value1 is the member sought and value2 the container.
        // Strings match by exact text after Convert.toStr.
        if (value1 == null || value2 == null) {
            return false;
        }
        if (value1 instanceof String) {
            if (!(value2 instanceof Collection)) {
                return StringUtils.equals((String) value1, Convert.toStr(value2));
            } else {
                Collection collection = (Collection) value2;
                for (Object value : collection) {
                    if (StringUtils.equals((String) value1, Convert.toStr(value))) {
                        return true;
                    }
                }
                return false;
            }
        } else if (value1 instanceof Collection) {
            if (value2 instanceof Collection) {
                // A collection is "in" another only if it is a subset of it.
                return ((Collection) value2).containsAll((Collection) value1);
            }
            return false;
        } else if (value2 instanceof Collection) {
            if (value1 instanceof Collection) {
                return ((Collection) value2).containsAll((Collection) value1);
            } else {
                return ((Collection) value2).contains(value1);
            }
        } else if (value2.getClass().isArray()) {
            // The cast needs an array of objects, such as Long[]. Lookup uses equals and hashCode
            // without coercion, so Integer 1 is not found in Long[]{1L}.
            Set<Object> objects = new HashSet<>(16);
            objects.addAll(Arrays.asList((Object[]) value2));
            // An array first value must be a subset of the second array.
            if (value1.getClass().isArray()) {
                Set<Object> child = new HashSet<>(16);
                child.addAll(Arrays.asList((Object[]) value1));
                return objects.containsAll(child);
            } else {
                return objects.contains(value1);
            }
        }
        return false;
    }

    /**
     * 不是包含规则
     *
     * @param value1
     * @param value2
     * @return
     */
    public static boolean notIn(Object value1, Object value2) {
        // Plain negation, so unlike notContains a null input yields true.
        return !in(value1, value2);
    }

    /**
     * 判断是否为空白，包括 null，空字符串，空 Collection
     *
     * @param value
     * @return
     */
    public static boolean isNull(Object value) {
        // Only null, empty String per StringUtils.isEmpty and empty Collection count as blank; an
        // empty array or a Map is not treated as blank.
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        return false;
    }
    /**
     * Returns -1 if either string is null or v2 is absent; an empty v2 gives 0, per
     * String.indexOf.
     */
    public static int getIndex(String v1, String v2) {
        if (v1 != null && v2 != null) {
            return v1.indexOf(v2);
        } else {
            return -1;
        }
    }
}
