/*
 * Invalidates one CommonCache entry for a model's template distribution, using the modelNum value
 * from the message.
 */
package kd.epm.eb.ebBusiness.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.MQMessage;

/**
 * 通过 mq 消息, 处理 模板分发缓存
 * 缓存key: template_dis_cache_+modelnumber
 */
public class TemplateDispenseCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String modelNum = message.getSendMessageValue("modelNum",null);
        if( modelNum != null){
            // The key is the prefix plus the model number, so M01 gives template_dis_cache_M01; a
            // null modelNum clears nothing.
            GlobalCacheServiceHelper.getCache(CacheTypeEnum.CommonCache).invalidateByKey("template_dis_cache_"+modelNum);
        }
    }

}
