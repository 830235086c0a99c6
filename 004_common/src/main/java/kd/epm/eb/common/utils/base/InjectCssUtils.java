/*
 * Turns a map into compact JSON without null values, or returns null when the map is null or
 * empty.
 */
package kd.epm.eb.common.utils.base;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class InjectCssUtils {

    public static <T> String getInjectCssString(Map<String, T> map) {
        if (MapUtils.isEmpty(map)) {
            return null;
        }
        return JsonUtils.getJsonString(map, false, true);
    }

}
