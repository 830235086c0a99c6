/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** The values one after another (an array given alone: its elements). */
    public static String join(Object... values) {
        return values == null ? null : org.apache.commons.lang3.StringUtils.join(values);
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotBlank(Object alias) {
        return !isBlank(alias);
    }

    public static boolean isBlank(Object alias) {
        return alias == null || alias.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static String join(Object[] values, char separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static boolean equals(String value, Object value2) {
        return java.util.Objects.equals(value, value2 == null ? null : value2.toString());
    }

    public static String substringAfterLast(String name, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(name, separator);
    }

    public static String join(Object[] values, Object separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator == null ? null : separator.toString());
    }

    public static boolean startsWith(String number, String prefix) {
        return org.apache.commons.lang3.StringUtils.startsWith(number, prefix);
    }

    public static boolean equalsIgnoreCase(String value, String value2) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(value, value2);
    }
}
