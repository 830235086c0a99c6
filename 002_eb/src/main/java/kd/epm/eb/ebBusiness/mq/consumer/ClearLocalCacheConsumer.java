/*
 * Handles a local-cache-clear message by reading keys, a clear type and a cache type from the
 * message and invalidating matching entries through GlobalCacheServiceHelper. A clear type of
 * clear_all_cache drops the whole cache of the given type. Otherwise, the dimension-member branch
 * and the per-key loop choose their calls from the cache type and from whether the clear type is
 * clear_all_like. getEntityNumber supplies the second dimension name used when dimension members
 * are like-cleared.
 */
package kd.epm.eb.ebBusiness.mq.consumer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.MQMessage;

public class ClearLocalCacheConsumer implements IConsumer {


    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        List<String> cacheKeys = message.getSendMessageValue("Local_cache_keys", null);
        // With these defaults, a message carrying only keys clears exact CommonCache entries.
        String clearType = message.getSendMessageValue("clear_type", "clear_equals");
        CacheTypeEnum cacheType = message.getSendMessageValue("cache_type", CacheTypeEnum.CommonCache);

        if (clearType.equals("clear_all_cache")) {
            // Keys, model and dim are ignored here, and this is the only branch taken for
            // clear_all_cache.
            GlobalCacheServiceHelper.invalidateAnyCache(cacheType);
        } else {
            if (CacheTypeEnum.DimMemberCache == cacheType) {
                String modelNuber = message.getSendMessageValue("model", "");
                String dimNuber = message.getSendMessageValue("dim", "");
                if (StringUtils.isNotEmpty(modelNuber) && StringUtils.isNotEmpty(dimNuber)) {
                    if (clearType.equals("clear_all_like")) {
                        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNuber, dimNuber);
                        // A like-clear also covers the entity number mapped from the dimension, so
                        // caches stored under either the dimension name or its entity name are
                        // dropped.
                        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNuber, getEntityNumber(modelNuber,dimNuber));

                    } else {
                        GlobalCacheServiceHelper.invalidateAboutDim(modelNuber, dimNuber);
                    }
                }
                // 清空字段关系缓存
                if(cacheKeys != null){
                    // This loop runs even when model or dim is empty, so a message with only keys
                    // still clears fixed-key dimension caches.
                    for (String key : cacheKeys) {
                        GlobalCacheServiceHelper.invalidateAllAboutDimByFixedKey(key);
                    }
                }
            }

            if (cacheKeys != null) {
                for (String key : cacheKeys) {
                    // For DimMemberCache neither branch matches, so keys already handled above are
                    // not cleared a second time; TemplateModelReadCache ignores the clear type.
                    if (CacheTypeEnum.CommonCache == cacheType) {
                        if (clearType.equals("clear_all_like")) {
                            GlobalCacheServiceHelper.invalidateAllCurrentCache(key);
                        } else {
                            GlobalCacheServiceHelper.invalidateCacheByKey(key);
                        }
                    }else if(CacheTypeEnum.TemplateModelReadCache == cacheType){
                        GlobalCacheServiceHelper.invalidateTemplateModel(key);
                    }
                }
            }
        }
    }


    /**
     * Maps a dimension number to its entity number; only Version gets a per-model answer, which is
     * loaded once and kept under the model with the Version-entity key.
     */
    private String getEntityNumber(String modelNumber, String dimensionNumber) {

        String entityNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        // 版本维度：预算类应用使用版本成员树
        if(dimensionNumber.equals("Version")){
            // The loader runs only on a cache miss; models whose reporttype passes the
            // application-type check get epm_versionmembertree, and all others keep the enum
            // mapping.
            entityNumByNumber = GlobalCacheServiceHelper.getOrLoadAboutDim(modelNumber, "Version-entity", () -> {
                String entityNumByNumbernew = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
                DynamicObject doj = QueryServiceHelper.queryOne("epm_model", "reporttype",
                        new QFilter("number", "=", modelNumber).toArray());
                if(doj != null && ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(doj.getString("reporttype"))){
                    entityNumByNumbernew = "epm_versionmembertree";
                }
                return entityNumByNumbernew;
            });
        }

        return entityNumByNumber;
    }

}
