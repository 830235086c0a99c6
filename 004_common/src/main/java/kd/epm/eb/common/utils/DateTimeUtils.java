/*
 * Converts between Date, java.time values and text in the JVM's default time zone, and builds
 * start and end instants for common periods. parseToDate(Object) dispatches on type and hands
 * anything else to the text parser, which tries an Excel serial when asked, then the StringUtils
 * patterns, ISO local date-time, a 13-digit millisecond count and finally ConvertUtils, in that
 * order. The period methods share range, which returns a map keyed by START_DATE and END_DATE.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

    public static final String START_DATE = "startDate";

    public static final String END_DATE = "endDate";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Excel 日期序号的起点（1900 日期系统），序号 1 为 1900-01-01
     */
    private static final LocalDate EXCEL_EPOCH = LocalDate.of(1899, 12, 30);

    private DateTimeUtils() {
    }

    /**
     * 转为日期：Date 原样返回，数字按毫秒数，文本按常见日期格式解析（如 2024-01-31、2024/01/31 08:00:00、
     * 2024-01-31T08:00:00）；无法转换时返回 null
     */
    public static Date parseToDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A Number is read as milliseconds since the epoch; any fractional part is dropped by
            // longValue.
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return toDate((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return toDate(((LocalDate) value).atStartOfDay());
        }
        // Other objects go through toString with Excel serials turned off, so a digit-only string
        // is never read as a day count here.
        return parseToDate(value.toString(), false);
    }

    /**
     * 文本转为日期；excelSerial 为 true 时，纯数字按 Excel 日期序号读取（如 45322 为 2024-01-31）。
     * 无法转换时返回 null
     */
    public static Date parseToDate(String text, boolean excelSerial) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        // Only unsigned digits with an optional fraction qualify; a sign or exponent falls through
        // to the other parsers.
        if (excelSerial && value.matches("\\d+(\\.\\d+)?")) {
            BigDecimal serial = new BigDecimal(value);
            long days = serial.longValue();
            // The fraction of a day becomes nanoseconds: 0.5 times 86,400,000,000,000 gives
            // 43,200,000,000,000, which is 12:00 on that day.
            long nanos = serial.subtract(BigDecimal.valueOf(days)).multiply(BigDecimal.valueOf(86_400_000_000_000L)).longValue();
            return toDate(EXCEL_EPOCH.plusDays(days).atStartOfDay().plusNanos(nanos));
        }
        // The fixed patterns go first, so a text they match in full never reaches the ISO parser
        // below.
        Date date = StringUtils.isDate(value);
        if (date != null) {
            return date;
        }
        try {
            return toDate(LocalDateTime.parse(value));
        } catch (RuntimeException e) {
            // not an ISO date time
        }
        // Only exactly 13 digits count as epoch milliseconds; digit-only texts of other lengths go
        // on to ConvertUtils.
        if (value.matches("\\d{13}")) {
            return new Date(Long.parseLong(value));
        }
        return ConvertUtils.toDate(value);
    }

    /**
     * 日期转为 LocalDateTime；null 返回 null
     */
    public static LocalDateTime parse(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss；支持 Date 与 java.time 的日期时间，null 返回空串
     */
    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // The Date is first turned into a LocalDateTime in the default zone, because the
            // pattern needs hour, minute and second fields.
            return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).format(parse((Date) value));
        }
        if (value instanceof LocalDate) {
            // LocalDate has no time fields, so it is moved to the start of its day; formatting it
            // directly with HH would throw.
            return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).format(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof TemporalAccessor) {
            // An accessor that lacks any field of the pattern, such as a LocalTime with no year,
            // makes the formatter throw.
            return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).format((TemporalAccessor) value);
        }
        return value.toString();
    }

    /**
     * 把日期文本（如 2024-01-31 08:00:00.0）转为日期，用于界面日期字段；空文本或无法解析时返回 null
     */
    public static Date formatFromStr(String value) {
        return parseToDate(value, false);
    }

    /**
     * 给定日期文本当天的开始时刻 00:00:00
     */
    public static Date getDayStartTime(String value) {
        Date date = parseToDate(value, false);
        return date == null ? null : toDate(parse(date).toLocalDate().atStartOfDay());
    }

    /**
     * 给定日期文本当天的结束时刻 23:59:59
     */
    public static Date getDayEndTime(String value) {
        Date date = parseToDate(value, false);
        // Ends at 23:59:59 with zero milliseconds, so instants inside that final second, after its
        // first millisecond, lie past this end.
        return date == null ? null : toDate(endOfDay(parse(date).toLocalDate()));
    }

    /**
     * 今天：startDate 为今天 00:00:00，endDate 为今天 23:59:59
     */
    public static Map<String, Date> getTodayTime() {
        LocalDate today = LocalDate.now();
        return range(today, today);
    }

    /**
     * 本周（周一至周日）
     */
    public static Map<String, Date> getThisWeekTime() {
        LocalDate today = LocalDate.now();
        // previousOrSame and nextOrSame keep today when it already is Monday or Sunday, so the
        // range always spans seven days.
        return range(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
                today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    /**
     * 本月
     */
    public static Map<String, Date> getThisMonthTime() {
        LocalDate today = LocalDate.now();
        return range(today.with(TemporalAdjusters.firstDayOfMonth()), today.with(TemporalAdjusters.lastDayOfMonth()));
    }

    /**
     * 上月
     */
    public static Map<String, Date> getLastMonthTime() {
        // Stepping back a month first and then taking its first and last day yields the whole
        // previous month whatever today's day number is.
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        return range(lastMonth.with(TemporalAdjusters.firstDayOfMonth()), lastMonth.with(TemporalAdjusters.lastDayOfMonth()));
    }

    /**
     * 近三个月：从三个月前的同一天到今天
     */
    public static Map<String, Date> getLastThreeMonthTime() {
        LocalDate today = LocalDate.now();
        // minusMonths clamps to the target month's last day, so from the 31st of a month the start
        // may fall on the 28th, 29th or 30th.
        return range(today.minusMonths(3), today);
    }

    private static Map<String, Date> range(LocalDate start, LocalDate end) {
        Map<String, Date> result = new HashMap<>(4);
        result.put(START_DATE, toDate(start.atStartOfDay()));
        result.put(END_DATE, toDate(endOfDay(end)));
        return result;
    }

    private static LocalDateTime endOfDay(LocalDate date) {
        return date.atTime(LocalTime.of(23, 59, 59));
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
