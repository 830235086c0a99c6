/*
 * Turns an alternating key, value argument list into a LinkedHashMap keyed by each key's toString,
 * in argument order.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以键值对快速构建 Map
 */
public class MapInitHelper {

    /**
     * 按 key1, value1, key2, value2 ... 的顺序构建一个可修改的 Map，保持传入顺序。
     *
     * @param keyValues 键值对，键须为字符串
     * @throws IllegalArgumentException 参数个数不是偶数时
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> ofMap(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("key-value pairs expected, got " + keyValues.length + " arguments.");
        }
        // 40 arguments give 20 entries in a table sized 40, below its resize mark of 30.
        Map<String, V> map = new LinkedHashMap<>(Math.max(16, keyValues.length));
        for (int i = 0; i < keyValues.length; i += 2) {
            Object key = keyValues[i];
            // A null key stays null, and a repeated key keeps its first position but takes the
            // later value.
            map.put(key == null ? null : key.toString(), (V) keyValues[i + 1]);
        }
        return map;
    }
}
