package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 集合操作辅助工具类
 *
 */

public final class CollectionUtils {
    /**
     * list/set 集合是否为空
     * @param colls 集合
     * @return true:empty
     */
    public static boolean isEmpty(Collection colls){
        return colls == null || colls.isEmpty();
    }

    /** map 集合是否为空
     * @param colls 集合
     * @return true:empty
     */
    public static boolean isEmpty(Map colls){
        return colls == null || colls.isEmpty();
    }

    /**
     * list/set 集合是否不为空
     */
    public static boolean isNotEmpty(Collection colls){
        return !isEmpty(colls);
    }

    /**
     * map 集合是否不为空
     */
    public static boolean isNotEmpty(Map colls){
        return !isEmpty(colls);
    }

    /**
     * 直接转换为 List
     */
    public static <T> List<T> asList(T... objects) {
        // A null or empty argument gives an immutable empty list; otherwise the list comes from
        // Collectors.toList.
        if (objects == null || objects.length == 0) {
            return Collections.emptyList();
        }
        return Stream.of(objects).collect(Collectors.toList());
    }

    /**
     * 直接转换为 Set
     */
    public static <T> Set<T> asSet(T... objects) {
        // A null or empty argument gives an immutable empty set; duplicates collapse in the
        // non-empty case.
        if (objects == null || objects.length == 0) {
            return Collections.emptySet();
        }
        return Stream.of(objects).collect(Collectors.toSet());
    }

    /**
     * 直接转换为 Map
     */
    public static <K, V> Map<K, V> asMap(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * 检查目标 map 中相同的 key 和 value 是否包含在 原map中
     *
     * @param includeMap 要找的map
     * @param distMap    目标map
     * @return true：二者有相同的 key 和 value
     */
    public static boolean include(Map<?, ?> includeMap, Map<?, ?> distMap) {
        // Returns true only if every key of includeMap maps to an equal value in distMap, or,
        // for a Collection value, that collection contains the distMap value. An empty includeMap
        // gives true.
        if (includeMap == null || distMap == null) {
            return false;
        }
        boolean isInclude = true;
        for (Map.Entry entry : includeMap.entrySet()) {
            Object o = distMap.get(entry.getKey());
            // Values are compared with equals, so equal but distinct objects such as two equal
            // Strings count as the same here.
            if (!Objects.equals(o, entry.getValue())) {
                if (entry.getValue() instanceof Collection) {
                    isInclude = include((Collection) entry.getValue(), o);
                } else {
                    isInclude = false;
                }
            }
            if (!isInclude) {
                break;
            }
        }
        return isInclude;
    }

    /**
     * 忽略类型，检查目标 map 中相同的 key 和 value 是否包含在 原map中
     *
     * @param includeMap 要找的map
     * @param distMap    目标map
     * @return true：二者有相同的 key 和 value
     */
    public static boolean includeByIgn(Map<?, ?> includeMap, Map<?, ?> distMap) {
        // Like include, but keys missing from distMap are skipped and values are compared by
        // compareTo where both are Comparable, otherwise by equals.
        if (includeMap == null || distMap == null) {
            return false;
        }
        boolean isInclude = true;
        for (Map.Entry entry : includeMap.entrySet()) {
            // 如果 distMap中 没有此key, 跳过该key
            if (!distMap.containsKey(entry.getKey())) {
                continue;
            }
            Object o = distMap.get(entry.getKey());

            // 如果值不等
            if (o != entry.getValue()) {
                // A null on only one side is a mismatch; both null is already equal by reference.
                if (entry.getValue() == null || o == null) {
                    isInclude =  false;
                }
                else if (entry.getValue() instanceof Collection) {
                    isInclude = include((Collection) entry.getValue(), o);
                }else if (entry.getValue() instanceof Comparable && o instanceof Comparable) {
                    // compareTo across unlike types can throw ClassCastException, for example
                    // Integer against String.
                    isInclude = ((Comparable) entry.getValue()).compareTo(o) == 0;
                }else{
                    isInclude = entry.getValue().equals(o);
                }
            }
            if (!isInclude) {
                break;
            }
        }
        return isInclude;
    }

    /**
     * 检查 指定集合是否包含目标对象
     *
     * @param includes   原集合
     * @param distObject 目标对象
     * @return true：原集合 包含目标对象
     */
    public static boolean include(Collection<?> includes, Object distObject) {
        // Throws NullPointerException when includes is null.
        return includes.contains(distObject);
    }

    /**
     * 检查 指定集合是否包含目标集合
     *
     * @param includes    原集合
     * @param destObjects 目标集合
     * @return true：原集合 包含目标集合中的某个元素
     */
    public static boolean include(Collection<?> includes, Collection<?> destObjects) {
        // True as soon as any one element of destObjects is in includes; stops at the first hit.
        // An empty destObjects gives false.
        if (includes == null || destObjects == null) {
            return false;
        }
        boolean include = false;
        Iterator<?> iterator = destObjects.iterator();
        while (!include && iterator.hasNext()) {
            include = includes.contains(iterator.next());
        }
        return include;
    }

    /**
     * 将两个 map 合并
     *
     * @param dest key->Collection<V>
     * @param src  key->Collection<V>
     * @return dest
     */
    public static <K, V> Map<K, V> merge(Map<K, V> dest, Map<K, V> src) {
        // Mutates and returns dest. Missing or null-valued keys take the src value; when both
        // values are collections, src elements are added into dest's collection. Other conflicts
        // keep the dest value.
        if (dest == null || src == null || src.isEmpty()) {
            return dest;
        }

        for (Map.Entry<K, V> entry : src.entrySet()) {
            Object value = dest.get(entry.getKey());
            if (value == null) {
                dest.put(entry.getKey(), entry.getValue());
                continue;
            }
            if (value instanceof Collection && entry.getValue() instanceof Collection) {
                ((Collection) value).addAll((Collection) entry.getValue());
            }
        }
        return dest;
    }
}
