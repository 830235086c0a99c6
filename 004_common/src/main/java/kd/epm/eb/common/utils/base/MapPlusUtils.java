/*
 * Builds an insertion-ordered string map from alternating key and value arguments, so a small map
 * can be written in one expression.
 */
package kd.epm.eb.common.utils.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 构建工具
 */
public class MapPlusUtils {

    private MapPlusUtils() {
    }

    /**
     * 按 key1, value1, key2, value2 ... 构建字符串 Map，保持传入顺序
     *
     * @throws IllegalArgumentException 参数个数不是偶数时
     */
    public static Map<String, String> getStringMap(String... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("key-value pairs expected, got " + keyValues.length + " arguments.");
        }
        Map<String, String> map = new LinkedHashMap<>(Math.max(16, keyValues.length));
        for (int i = 0; i < keyValues.length; i += 2) {
            // A repeated key keeps its first position but takes the later value, so (a,1,b,2,a,3)
            // gives {a=3, b=2}.
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
