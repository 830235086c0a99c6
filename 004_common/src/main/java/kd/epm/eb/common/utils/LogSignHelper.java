/*
 * Answers whether a log sign is switched on for a module group. It uses a map from group number to
 * a set of signs, built from enabled eb_logsign records and kept in the common cache under one
 * fixed key. cleanCache removes that cached entry.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.factory.CacheGenFactory;

public class LogSignHelper {

    private static final String cacheKey = "eb_logSign_allKeys";

    /**
     * 模块标识对应的打印日志标识
     * @param groupNum
     * @return
     */
    public static Set<String> getLogSignByGropNum(final String groupNum){
        // A group with no records gets a fresh empty set. The unmodifiable wrapper stops callers
        // from changing the cached set.
        Set<String> keys = getAllSignFromCache().getOrDefault(groupNum,new HashSet<>(16));
        return Collections.unmodifiableSet(keys);

    }

    /**
     * 所有的日志标识缓存
     * @return
     */
    public static Map<String,Set<String>> getAllSignFromCache() {
        return CacheGenFactory.getCommonCache().getOrLoad(cacheKey, () -> {
            // Only records with status 'A' are read. Each record adds its logsign to the set for
            // its groupnum, so a sign repeated within one group is kept once.
            Map<Object,DynamicObject> record = BusinessDataServiceHelper.loadFromCache(
                    "eb_logsign",
                    "logsign,groupnum",
                    new QFilter("status","=",'A').toArray()
            );

            Map<String,Set<String>> result = new HashMap<>(16);
            record.forEach((id,obj)->{
                result.computeIfAbsent(obj.getString("groupnum"),key->new HashSet<>(16)).add(obj.getString("logsign"));
            });
            return result;
        });
    }

    public static void cleanCache() {
        CacheGenFactory.getCommonCache().invalidateByKey(cacheKey);
    }

    public static boolean needLog(String groupNum,String key){
        // Example: if group "g1" holds {"calc","olap"}, needLog("g1","calc") is true and
        // needLog("g2","calc") is false.
        return getLogSignByGropNum(groupNum).contains(key);
    }

}
