/*
 * Keeps a set of rule task request hash codes for each model in the distributed sessionless cache
 * region epm. The set is stored as one JSON string under the key from
 * getRuleCaseExecJobInfoCacheKey. Each writer reads the string, rebuilds the set, changes it and
 * puts the whole string back, so reading and writing are separate cache calls. Requests are
 * identified only by hashCode, so two requests with equal hashes count as one entry.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

public class ReportRuleExecJobCacheHelper {

    public static String getRuleCaseExecJobInfoCacheKey(Long modelId) {
        // For model id 42 the key is epm-eb-execrule-#42; a null id gives epm-eb-execrule-#null.
        return "epm-eb-execrule-#" + modelId;
    }

    /**
     * 获取缓存中的请求hashCode集合
     */
    public static Set<Integer> getJobInfoHashCodeSet(String cacheKey) {
        String exportReportJobInfoListStr = (String)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cacheKey);
        if (StringUtils.isEmpty(exportReportJobInfoListStr)) {
            // A missing or empty entry gives an immutable empty set, and adding to it throws.
            return Collections.emptySet();
        }
        return SerializationUtils.fromJsonString(exportReportJobInfoListStr, Set.class);
    }

    /**
     * 将请求的hashCode加入缓存
     */
    public static void cache(String cacheKey, ReportRuleTaskRequest reportRuleTaskRequest) {
        String cacheInfoStr = (String)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cacheKey);
        Set<Integer> cacheInfo;
        if (StringUtils.isNotEmpty(cacheInfoStr)) {
            cacheInfo = SerializationUtils.fromJsonString(cacheInfoStr, Set.class);
        } else {
            cacheInfo = new HashSet<>(16);
        }

        int hashCode = reportRuleTaskRequest.hashCode();
        // add returns false for a hash that is already present, which skips the write and leaves
        // the stored string untouched.
        if (cacheInfo.add(hashCode)) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cacheKey, SerializationUtils.toJsonString(cacheInfo));
        }
    }

    /**
     * Clear cache
     */
    public static void clear(String cacheKey) {
        // Drops the model's whole entry, whereas remove takes out only one hash code.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").remove(cacheKey);
    }

    /**
     * 从缓存中移除请求的hashCode
     */
    public static void remove(String cacheKey, ReportRuleTaskRequest reportRuleExecRequest) {
        String cacheInfoStr = (String)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cacheKey);
        if (StringUtils.isEmpty(cacheInfoStr)) {
            return;
        }
        Set<Integer> cacheInfo = SerializationUtils.fromJsonString(cacheInfoStr, Set.class);
        if (CollectionUtils.isEmpty(cacheInfo)) {
            return;
        }

        int hashCode = reportRuleExecRequest.hashCode();

        // The set is written back only when the hash was present. Removing the last hash stores
        // the emptied set rather than deleting the key.
        if (cacheInfo.remove(hashCode)) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cacheKey, SerializationUtils.toJsonString(cacheInfo));
        }
    }

    /**
     * 从缓存中移除指定的hashCode
     */
    public static void remove(String cacheKey, String hashCode) {
        String cacheInfoStr = (String)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cacheKey);
        if (StringUtils.isEmpty(cacheInfoStr)) {
            return;
        }
        Set<Integer> cacheInfo = SerializationUtils.fromJsonString(cacheInfoStr, Set.class);
        if (CollectionUtils.isEmpty(cacheInfo)) {
            return;
        }

        // Parsing happens only after the empty checks. A missing entry therefore returns quietly,
        // while a non-numeric string such as abc throws NumberFormatException.
        int _hashCode = Integer.parseInt(hashCode);

        if (cacheInfo.remove(_hashCode)) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cacheKey, SerializationUtils.toJsonString(cacheInfo));
        }
    }


}
