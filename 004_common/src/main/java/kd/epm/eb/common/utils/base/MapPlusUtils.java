package kd.epm.eb.common.utils.base;

import java.util.Map;

public class MapPlusUtils {

    public static Map<String, String> getStringMap(String key, String value, String value2, String value3, String value4, String value5) {
        // GAP: body to write
        return null;
    }

    public static Map<String, String> getStringMap(String key, String value) {
        // GAP: body to write
        return null;
    }

    public static Map<String, String> getStringMap(String key, String value, String value2, String value3) {
        // GAP: body to write
        return null;
    }
}
