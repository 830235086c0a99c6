/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static String join(Object value) {
        return null;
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

    public static String join(Object[] values, char value) {
        return null;
    }

    public static boolean equals(String value, Object value2) {
        return java.util.Objects.equals(value, value2 == null ? null : value2.toString());
    }

    public static Object substringAfterLast(String name, String value) {
        return null;
    }

    public static String join(Object[] values, Object value) {
        return null;
    }

    public static boolean startsWith(String number, String value) {
        return false;
    }

    public static String join(String value, String rptNumber, String value2, String mark, String value3, Object id) {
        return null;
    }

    public static String join(String value, String rptNumber, String value2, String mark) {
        return null;
    }

    public static String join(String value, String rptNumber, String value2, String mark, String value3, Object name, String value4, Object number, String value5, String varVal) {
        return null;
    }

    public static boolean equalsIgnoreCase(String value, String value2) {
        return false;
    }

    public static String join(String value, String fileName, String value2, Long toModelID, String value3, Object value4, String value5, String dataSource, String value6, int value7, String value8) {
        return null;
    }

    public static boolean join(Object id, String value, String number, String value2) {
        return false;
    }
}
