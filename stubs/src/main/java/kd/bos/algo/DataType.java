/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The type of a DataSet field, with the conversion of a value to it. */
public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The type of a Java value. */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof BigDecimal) {
            return BigDecimalType;
        } else if (value instanceof Double || value instanceof Float) {
            return DoubleType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof Timestamp) {
            return TimestampType;
        } else if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    public Object convertValue(Object value) {
        if (value == null || javaType.isInstance(value)) {
            return value;
        }
        String s = String.valueOf(value).trim();
        try {
            if (javaType == String.class) {
                return String.valueOf(value);
            } else if (javaType == Integer.class) {
                return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(s).intValue();
            } else if (javaType == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(s).longValue();
            } else if (javaType == BigDecimal.class) {
                return new BigDecimal(s);
            } else if (javaType == Double.class) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s);
            } else if (javaType == Boolean.class) {
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            } else if (javaType == Date.class || javaType == Timestamp.class) {
                Date d;
                if (value instanceof Date) {
                    d = (Date) value;
                } else if (value instanceof Number) {
                    d = new Date(((Number) value).longValue());
                } else {
                    d = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                }
                return javaType == Timestamp.class ? new Timestamp(d.getTime()) : d;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("cannot convert '" + value + "' to " + name, e);
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
