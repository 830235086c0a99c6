package kd.epm.eb.common.ebcommon.common.util;

import java.util.Map;
import kd.epm.eb.common.enums.CacheTypeEnum;

public class MapInitHelper {

    public static Map<String, Object> ofMap(String value, Object value2, String value3, String value4, String value5, Object value6, String value7, Object value8) {
        // GAP: body to write
        return null;
    }

    public static Map<String, Object> ofMap(String clear_type, String clear_all_cache, String cache_type, CacheTypeEnum cacheType) {
        // GAP: body to write
        return null;
    }

    public static Map<String, Object> ofMap(String value, Object value2) {
        // GAP: body to write
        return null;
    }
}
