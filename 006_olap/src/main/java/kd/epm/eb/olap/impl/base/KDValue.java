/*
 * Wraps any object as a cell or property value and converts it when it is read. Decimals, text,
 * flags and plain text are derived from the wrapped object, and equality and the hash depend only
 * on that object.
 */
package kd.epm.eb.olap.impl.base;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * Default {@link IKDValue}: wraps the object as given, numbers other than BigDecimal are read as
 * decimals on demand.
 */
public class KDValue implements IKDValue {

    private static final long serialVersionUID = -3302556874620146510L;

    /** Flag value used for request properties that switch something on. */
    public static final KDValue TRUE = new KDValue(Boolean.TRUE);

    private Object value;

    public KDValue(Object value) {
        this.value = value;
    }

    /**
     * An object that is already an IKDValue is returned as it is, so values are never wrapped
     * twice.
     */
    public static IKDValue valueOf(Object value) {
        if (value instanceof IKDValue) {
            return (IKDValue) value;
        }
        return new KDValue(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isDecimal() {
        // Only BigDecimal, Double and Float count as decimals, so an Integer or Long gives false
        // here even though getDecimal converts it.
        return value instanceof BigDecimal || value instanceof Double || value instanceof Float;
    }

    @Override
    public BigDecimal getDecimal() {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Converting through the text keeps the printed digits, so Double 0.1 becomes 0.1 and
            // not its long binary expansion.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            // A date is read as its epoch milliseconds.
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String str = value.toString().trim();
        // Blank text gives null, while text that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        return str.isEmpty() ? null : new BigDecimal(str);
    }

    @Override
    public void setDecimal(BigDecimal value) {
        // This replaces the wrapped object whatever its kind was, so a text value becomes a
        // decimal.
        this.value = value;
    }

    @Override
    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public String getString() {
        return value == null ? null : value.toString();
    }

    @Override
    public boolean isDate() {
        return value instanceof Date;
    }

    @Override
    public Boolean getBoolean() {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String str = value.toString().trim();
        // The test is made on the trimmed text: " TRUE " and Integer 1 (as "1") give true, while
        // "yes" gives false.
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IKDValue)) {
            return false;
        }
        // The wrapped objects are compared with their own equals, so BigDecimal 1.0 and 1.00
        // differ because of their scale, and Integer 1 differs from Long 1.
        return Objects.equals(value, ((IKDValue) obj).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * The plain text of the value; the transaction log writes it as the stored old value.
     */
    @Override
    public String toString() {
        // Decimals are written without an exponent, so 1E+3 becomes "1000"; a null value is
        // written as "null".
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }
}
