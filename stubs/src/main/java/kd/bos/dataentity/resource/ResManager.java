/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadResFormat(String value, String value2, String value3, Object value4) {
        return null;
    }

    public static String loadKDString(String value, String value2, String value3) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, Object name, Object value4) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, Object p2, Object value4, Object value5) {
        return null;
    }

    public static String loadKDString(String value, String value2, String value3, Object value4) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, String modelName, String value4, String value5, String value6, String value7) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, Object value4, Object value5, Object value6, Object value7) {
        return null;
    }

    public static Object loadResFormat(String value, String value2, String value3) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, String modelName, String businessModelName, String entryMember, String propnumber, String centralOrg1, String centralOrg2) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, Object value4, String value5, String value6, Object value7, Object value8) {
        return null;
    }

    public static String loadResFormat(String value, String value2, String value3, String value4, String value5, String value6, Object value7, String value8, String value9, String value10) {
        return null;
    }

    public static Object getLocaleString(String key, String value, String value2) {
        return null;
    }
}
