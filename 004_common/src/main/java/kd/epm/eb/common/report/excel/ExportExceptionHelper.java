/*
 * Guards long-running report exports by checking a size against a limit, or an export log id
 * against a distributed cache for expiry and cancellation; a failed check logs and throws a
 * dedicated export exception. All cancelled ids share one JSON-serialized set under a single key
 * in the "epm" distributed sessionless cache. Writers read that set, change it and put it back
 * with a two-hour lifetime. judgeExportCancel combines the timeout and cancellation checks for one
 * id, and getInstance returns one shared instance.
 */
package kd.epm.eb.common.report.excel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxFloatRowException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 导出异常辅助工具类
 */
public class ExportExceptionHelper {
    private final static Log log = LogFactory.getLog(ExportExceptionHelper.class);
    /**
     * Every cancelled id goes under this single key, so all exports read and rewrite the same
     * cache entry.
     */
    private static final String cancelExportLogCacheKey = "epm-eb-exportLogCancelIds";
    private final static ExportExceptionHelper instance = new ExportExceptionHelper();

    public static ExportExceptionHelper getInstance(){
        return instance;
    }

    /**
     * 判断是否已经超时
     * @param exportLogId 日志ID
     */
    public void judgeTimeout(Long exportLogId) {
        // The numeric id is joined with an empty string to form the cache key.
        // DistributedCacheHelper decides expiry, and an expired key throws instead of returning a
        // flag.
        boolean is = DistributedCacheHelper.isExpireKey(exportLogId + "");
        if (is) {
            log.info("judgeTimeout.");
            throw new KDEpmExportTimeoutException(ResManager.loadKDString("导出超时，未能全部导出，请减少导出的报表数量后重试。", "POIExportCommand_007", "epm-eb-formplugin", new Object[0]));
        }
        
    }

    /**
     * 设置超时时间
     * @param cacheKey 缓存key
     * @param timeout  超时时间
     */
    public void setTimeout(String cacheKey, int timeout) {
        DistributedCacheHelper.setExpireTime(cacheKey, timeout);
    }


    /**
     * 判断当前导出的数据量是否大于阈值
     * @param size 当前导出的数据量
     * @param maxSize 最大阈值
     * @throws KDEpmExportMaxException 导出超过阈值异常
     */
    public void judgeMaxExportSize(int size, int maxSize){
        // The comparison is strict, so a size equal to the limit passes: size 1000 with maxSize
        // 1000 returns normally, while 1001 throws.
        if (size > maxSize) {
            log.info("judgeMaxExportSize:size=" + size + ";maxSize=" + maxSize);
            log.info("judgeMaxExportSize.");
            throw new KDEpmExportMaxException("more than max export size.");
        }
    }

    /**
     * 判断当前导出的数据量是否大于阈值
     * @param size 当前导出的数据量
     * @param maxSize 最大阈值
     * @throws KDEpmExportMaxFloatRowException 导出超过阈值异常
     */
    public void judgeMaxExportFloatRowSize(int size, int maxSize){
        // This uses the same strict rule as judgeMaxExportSize but throws the float-row exception,
        // so callers can tell the two limits apart.
        if (size > maxSize) {
            log.info("judgeMaxExportFloatRowSize:size=" + size + ";maxSize=" + maxSize);
            log.info("judgeMaxExportFloatRowSize.");
            throw new KDEpmExportMaxFloatRowException("more than max export float row size.");
        }
    }

    /**
     * 判断是否已经取消
     * @param exportLogId 日志ID
     */
    public void judgeExportCancel(Long exportLogId){
        // An empty id, as IDUtils judges it, skips both checks, so an export without a log id is
        // never timed out or cancelled here.
        if(IDUtils.isEmptyLong(exportLogId)) {
            log.info("exportLogId is empty.");
            return;
        }
        // Timeout is checked first, so an export that is both expired and cancelled reports the
        // timeout exception.
        judgeTimeout(exportLogId);
        if(exportLogIsCancel(exportLogId)){
            log.info("---export judgeExportCancel exportLogIsCancel");
            throw new KDEpmExportCancelException("export id " + exportLogId + " is canceled.");
        }
    }

    /**
     * 缓存已经取消的日志ID
     * @param exportLogIds 日志ID
     */
    public void cacheCancelExportLogIds(Set<Long> exportLogIds) {
        if(CollectionUtils.isEmpty(exportLogIds)) {
            return;
        }
        // The lifetime is in seconds: 60 * 60 * 2 = 7200. Each write resets it for the whole set.
        final int expireAfter = 60 * 60 * 2;// 2h过期
        Set<Long> toCacheLogIds = new HashSet<>(exportLogIds);
        // Merging with the stored set keeps ids cancelled earlier; otherwise the put would drop
        // them. For example, stored {1,2} plus new {3} is written back as {1,2,3}.
        Set<Long> cancelExportLogIdsFromCache = getCancelExportLogIdsFromCache();
        if(CollectionUtils.isNotEmpty(cancelExportLogIdsFromCache)) {
            toCacheLogIds.addAll(cancelExportLogIdsFromCache);
        }
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm")
            .put(cancelExportLogCacheKey, SerializationUtils.toJsonString(toCacheLogIds), expireAfter);

    }

    /**
     * 从缓存中获取已经取消的日志ID
     * @return 已经取消的日志ID
     */
    public Set<Long> getCancelExportLogIdsFromCache(){
        Set<Long> result = new HashSet<>(16);
        // A missing or blank entry yields an empty set, never null, so callers can test membership
        // directly.
        String cancelLogIdsFromCache = (String)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cancelExportLogCacheKey);
        if(StringUtils.isNotBlank(cancelLogIdsFromCache)) {
            result.addAll((Collection) SerializationUtils.fromJsonString(cancelLogIdsFromCache, Set.class));
        }
        return result;
    }

    /**
     * 移除当前ID的取消缓存
     * @param exportLogId 日志ID
     */
    public void removeCancelExportLogIdCache(Long exportLogId){
        if(IDUtils.isEmptyLong(exportLogId)) {
            return;
        }
        Set<Long> cancelExportLogIdsFromCache = getCancelExportLogIdsFromCache();
        // If nothing is stored, no write happens and the cache entry is not recreated.
        if(CollectionUtils.isNotEmpty(cancelExportLogIdsFromCache)){
            // The remaining ids overwrite the stored set directly, without merging, so the removed
            // id is not re-added; the 2h lifetime is reset as on every write.
            cancelExportLogIdsFromCache.removeIf(t -> t.equals(exportLogId));
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm")
                .put(cancelExportLogCacheKey, SerializationUtils.toJsonString(cancelExportLogIdsFromCache), 60 * 60 * 2);
        }
    }

    /**
     * 判断当前日志是否取消
     * @param exportLogId 日志ID
     * @return 是否已经取消
     */
    public boolean exportLogIsCancel(Long exportLogId){
        // An empty id counts as not cancelled, matching the early return in judgeExportCancel.
        if(IDUtils.isEmptyLong(exportLogId)) {
            log.info("exportLogId is empty.");
            return false;
        }
        Set<Long> cancelExportLogIdsFromCache = getCancelExportLogIdsFromCache();
        // Each call reads the set from the cache again, so a cancellation stored by another
        // request is seen on the next check.
        return CollectionUtils.isNotEmpty(cancelExportLogIdsFromCache) && cancelExportLogIdsFromCache.contains(exportLogId);
    }
}
