/*
 * Static helpers for maps: ordering entries by value, merging maps of string sets into a target,
 * and testing whether every pair of one map appears in another.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class MapUtils {

    /**
     * Map按值升序排序
     * @param <K>
     * @param <V>
     * @param map
     * @return
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValueAsc(Map<K, V> map) {
        // LinkedHashMap保留插入顺序
        Map<K, V> result = new LinkedHashMap<>();
        Stream<Map.Entry<K, V>> st = map.entrySet().stream();
        // Entries go into the LinkedHashMap in ascending value order, so iteration follows that
        // order. For example, {a=3, b=1, c=2} yields b, c, a.
        st.sorted(Map.Entry.comparingByValue()).forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    public static void mergeMap(Map<String, Set<String>> srcMap,Map<String, Set<String>> tarMap){
        if(srcMap == null || srcMap.isEmpty()){
            return;
        }
        srcMap.forEach((k,v)->{
            // The target is changed in place and must not be null when the source has entries.
            // Existing sets are extended, not replaced: {k=[x]} merged into {k=[y]} leaves
            // k=[x,y].
            Set<String> sets = tarMap.computeIfAbsent(k,val->Sets.newHashSetWithExpectedSize(v.size()));
            sets.addAll(v);
        });
    }

    /**
     * 一个map中的键值对，是否包含在另一个Map中
     * @param srcMap
     * @param destMap
     * @param <K>
     * @param <V>
     * @return
     */
    public static <K, V> boolean contains(Map<K, V> srcMap, Map<K, V> destMap) {
        // A null or empty source counts as contained in anything, even a null destination.
        if (srcMap == null || srcMap.isEmpty()) {
            return true;
        }
        if (destMap == null || destMap.isEmpty()) {
            return false;
        }
        for (Map.Entry<K, V> entry : srcMap.entrySet()) {
            V value = destMap.get(entry.getKey());
            // The identity test also covers two nulls, so a source key mapped to null counts as
            // present even when the destination lacks that key.
            if (value == entry.getValue() || (value != null && value.equals(entry.getValue()))) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }
}
