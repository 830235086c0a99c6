/*
 * Converts loosely typed values, such as row columns, cell variants, numbers and text, into
 * String, Date, BigDecimal or int. Each converter tests the input's type in a fixed order and
 * returns at the first match, so a more specific type wins over a general one. Text is trimmed
 * and, when blank, treated like null. Date text and date output both go through DateTimeUtils, so
 * the two stay in one format.
 */
package kd.epm.eb.ebBusiness.sql.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import kd.epm.eb.ebSpread.common.variant.SyntaxErrorException;
import kd.epm.eb.ebSpread.common.variant.Variant;

/**
 * Converts the column values of a result row (or a cell variant) to plain Java types. A null
 * value gives null (0 for int); a value that cannot be converted throws IllegalArgumentException.
 */
public class TypeConversionUtils {

    /**
     * toPlainString avoids exponent notation, so new BigDecimal("1E+3") gives "1000" rather than
     * "1E+3".
     */
    public static String objToString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).toPlainString();
        }
        if (obj instanceof Date) {
            return DateTimeUtils.format((Date) obj);
        }
        return obj.toString();
    }

    public static Date objToDate(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        if (obj instanceof Calendar) {
            return ((Calendar) obj).getTime();
        }
        // Variant is tested before the generic Number and text cases, so a variant always converts
        // through its own toDate.
        if (obj instanceof Variant) {
            try {
                return ((Variant) obj).toDate();
            } catch (SyntaxErrorException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // A number is read as epoch milliseconds, so 0 gives the instant 1970-01-01T00:00:00Z.
        if (obj instanceof Number) {
            return new Date(((Number) obj).longValue());
        }
        String text = obj.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return DateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("can not convert to date: " + text, e);
        }
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Variant) {
            try {
                return ((Variant) obj).toBigDecimal();
            } catch (SyntaxErrorException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // Integral types go through longValue, which is exact, so Integer 42 gives BigDecimal 42
        // with scale 0.
        if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte) {
            return BigDecimal.valueOf(((Number) obj).longValue());
        }
        // Other numbers use their decimal text, so Double 0.1 gives 0.1 rather than the long
        // binary expansion that new BigDecimal(double) would produce.
        if (obj instanceof Number) {
            return new BigDecimal(obj.toString());
        }
        String text = obj.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Non-numeric text throws NumberFormatException, which is a subclass of
        // IllegalArgumentException.
        return new BigDecimal(text);
    }

    public static int objToInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            // intValue truncates and may wrap around, so 3.9 gives 3 and a Long beyond the int
            // range loses its high bits.
            return ((Number) obj).intValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        String text = obj.toString().trim();
        if (text.isEmpty()) {
            return 0;
        }
        // Going through BigDecimal accepts decimal text, so "3.7" gives 3 where Integer.parseInt
        // would throw.
        return new BigDecimal(text).intValue();
    }
}
