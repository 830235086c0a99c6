/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isBlank(String source) {
        return source == null || source.trim().isEmpty();
    }

    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    /** The non-empty parts of expr between any of the separators (the project asks without the separators). */
    public static String[] split(String expr, boolean value, char[] values) {
        return org.apache.commons.lang3.StringUtils.split(expr, new String(values));
    }
}
