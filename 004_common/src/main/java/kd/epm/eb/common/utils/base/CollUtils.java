package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @description 集合工具类
 */
public class CollUtils {

    /**
     * @param arr      数组
     * @param <T> T
     * @return T[]
     */
    @SafeVarargs
    public static <T> T[] getArray(T... arr) {
        // Returns the varargs array itself, without copying.
        return arr;
    }

    /**
     * @param arr 数组
     * @param <T>  T
     * @return boolean
     */
    public static <T> boolean isEmpty(T[] arr) {
        return arr == null || arr.length == 0;
    }

    /**
     * @param arr 数组
     * @param <T>  T
     * @return boolean
     */
    public static <T> boolean isNotEmpty(T[] arr) {
        return !isEmpty(arr);
    }

    /**
     * @param map  Map<K, V>
     * @param <K>  K
     * @param <V>  V
     * @return List<Map.Entry<K, V>>
     */
    public static <K, V> List<Map.Entry<K, V>> getMapEntryList(Map<K, V> map) {
        // A copy of the entries, so reordering the list does not touch the map; a null map throws
        // NullPointerException.
        return new ArrayList<>(map.entrySet());
    }

    /**
     * @param lists List<T>
     * @param <T>   T
     * @return List<T>
     */
    @SafeVarargs
    public static <T> List<T> getMergeList(Collection<T>... lists) {
        // Always a new mutable list, even for null or empty input.
        List<T> mergeList = new ArrayList<>(16);
        if (ArrayUtils.isEmpty(lists)) {
            return mergeList;
        }
        for (Collection<T> list : lists) {
            // Null or empty collections are skipped; duplicates are kept in input order.
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            mergeList.addAll(list);
        }
        return mergeList;
    }

}
