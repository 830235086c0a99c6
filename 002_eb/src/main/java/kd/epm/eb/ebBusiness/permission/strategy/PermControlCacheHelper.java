/*
 * Per-thread memo tables for permission strategies, keyed by the string that MembBaseItem.genKey
 * builds. Each thread keeps its own map of match results and its own map of item lists. A supplier
 * runs only on a miss, and its result is stored even when it is false or empty.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.cache.MembBaseItem;

public class PermControlCacheHelper {

    private static ThreadLocal<WeakHashMap<Object,Boolean>> boolanCache = ThreadLocal.withInitial(WeakHashMap::new);

    private static ThreadLocal<WeakHashMap<String, List<SimpleItem> >> listCache = ThreadLocal.withInitial(WeakHashMap::new);

    public static boolean isMatch(MembBaseItem pitem,Object cpId,Supplier<Boolean> s){

        Map<Object,Boolean> map = boolanCache.get();
        String cacheKey = pitem.genKey(cpId);
        Object v = map.get(cacheKey);
        // A stored Boolean is never null here, so null means a miss. If a supplier returns null,
        // that null is stored, and unboxing it on return throws NullPointerException.
        if(v==null){
            v = s.get();
            map.put(cacheKey,(Boolean) v);
        }
        return (Boolean)v;
    }

    public static List<SimpleItem> matchItems(MembBaseItem pitem,Supplier<List<SimpleItem>> s){

        Map< String,List<SimpleItem> > map = listCache.get();
        // genKey(null) gives one list key per granted item; it is kept in a separate map, so it
        // cannot clash with the match keys.
        String cacheKey = pitem.genKey(null);
        List<SimpleItem> v = map.get(cacheKey);
        if(v==null){
            v = s.get();
            map.put(cacheKey,v);
        }
        return v;
    }

}
