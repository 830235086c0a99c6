/*
 * Clears template caches for the ids listed in a message. Each id's template model is invalidated
 * and removed from the shared queryTemplateList map if that map is cached. Every
 * Template2AcctModel entry is then dropped.
 */
package kd.epm.eb.ebBusiness.mq.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.ebBusiness.mq.MQMessage;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * 通过 mq 消息, 按模板id清除模板相关缓存
 */
public class TemplateCacheConsumer implements IConsumer {


    @Override
    public void onMessage( MQMessage message,String messageId, boolean resend, MessageAcker acker) {

        List<String> templateIds = message.getSendMessageValue("templateIds",null);

        if (templateIds != null) {
            Map<Long, TemplateModel> queryTemplateCache = (Map)GlobalCacheServiceHelper.getCommonCache().getIfPresent("queryTemplateList");
            for (String id : templateIds){
                GlobalCacheServiceHelper.invalidateTemplateModel(id);
                if (queryTemplateCache != null) {
                    // Ids must be numeric strings because the map is keyed by Long; for example,
                    // "1001" removes key 1001L.
                    queryTemplateCache.remove(Long.valueOf(id));
                }
            }
            // 清空全部 Template2AcctModel 缓存
            GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel");
        }

    }
}
