/*
 * Converts between Date values and the UTC timestamp text used with Elasticsearch. The format
 * methods shift a Date's instant to UTC wall-clock time and print it, by default with a literal Z
 * suffix. parseUTCDate takes either such text or a string of digits meaning epoch milliseconds,
 * turning the latter into the formatted form before parsing it with the shared UTC formatter.
 */
package kd.epm.eb.common.elasticsearch;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * es时间相关规则的转换
 */
public class ESDateUtils {
    /**
     * The pattern ends in a quoted Z, so the static block sets the zone to UTC to make parsed text
     * count as UTC time.
     */
    private static final SimpleDateFormat ES_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        ES_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final String TIME_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * 按UTC时区格式化时间
     */
    public static String formatUTCDateFormat(Date date){
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"));
        return localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    /**
     * 按UTC时区格式化时间
     * @param datePattern 时间格式
     */
    public static String formatUTCDateFormat(Date date, String datePattern){
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"));
        // datePattern goes straight to DateTimeFormatter.ofPattern; a pattern with zone fields
        // fails because a LocalDateTime has no zone.
        return localDateTime.format(DateTimeFormatter.ofPattern(datePattern));
    }

    public static Date parseUTCDate(String date) {
        // Null or empty input throws IllegalArgumentException from the Guava check.
        Preconditions.checkArgument(StringUtils.isNotEmpty(date), "param date is empty");

        try {
            // A string of digits such as "1500" is read as epoch milliseconds, formatted, then
            // parsed back, giving the instant 1500 ms after the epoch.
            Pattern pattern = Pattern.compile("[0-9]*");
            if (pattern.matcher(date).matches()) {
                date = ES_DATE_FORMAT.format(Long.parseLong(date));
            }
            return ES_DATE_FORMAT.parse(date);
        }
        catch (ParseException e) {
            // The ParseException is rethrown as KDBizException naming the input text.
            throw new KDBizException("string:"+date+" can not be parsed to date");
        }
    }
}
