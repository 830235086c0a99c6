/*
 * Builds cache-clearing MQMessages and runs them at once in the current thread instead of through
 * a queue. Each publish method fills a payload map for one message type and calls publishMessage.
 * publishMessage gets a consumer from MessageConsumerFactory, invokes it with a null messageId and
 * acker, and then records the message JSON in ThreadCache.
 */
package kd.epm.eb.ebBusiness.mq;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.consumer.MessageConsumerFactory;

public final class MQMessagePublisherServiceHelper {

    public static final String MQ_REGION = "epm";

    public static final String MQ_APPID = "eb";

    public static final String MQ_QUEUE_NAME = "eb_queue";

    public static final String MQ_CALC_QUEUE = "eb_calc_queue";

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance( MQMessagePublisherServiceHelper.class);

    /*
     * 发布MQ消息
     */
    public static void publishMessage(MQMessage msg,boolean isTranscation) {
        //当前线程内已处理过的相同消息不再重复处理
        if(ThreadCache.get(msg.genSendMQFormatMessage())!=null){
            // Payloads are compared by their JSON text, so an identical message published again in
            // the same thread is skipped.
            return;
        }
        log.info(String.format("publish-bcm-mq-message{%s}",msg.genSendMQFormatMessage()));

        //非队列执行直接调用
        MessageConsumerFactory.getConsumer(msg).onMessage(msg,null,false,null);
        // The message is marked only after the consumer returns. A consumer that throws leaves the
        // message unmarked, so a later identical publish in the thread runs it again.
        ThreadCache.put(msg.genSendMQFormatMessage(),Boolean.TRUE);
    }

    /**
     * 发布清除维度成员缓存的消息
     * @param modelNum 模型编号
     * @param dimNum 维度编号
     */
    public static void publishClearDimMemberCache(String modelNum, String dimNum) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        // Dimension member clears use clear_all_like together with model and dimension numbers.
        // publishClearAllCacheByType, by contrast, sends clear_all_cache with only the cache type.
        msg.setSendMessage( MapInitHelper.ofMap(
                MQConstant.cache_type, CacheTypeEnum.DimMemberCache,
                MQConstant.clear_type, MQConstant.clear_all_like,
                MQConstant.modelNumber, modelNum,
                MQConstant.dimNumber, dimNum));
        publishMessage(msg,false);
    }

    /**
     * 发布清除全部类型的缓存
     * @param cacheType
     */
    public static void publishClearAllCacheByType(CacheTypeEnum cacheType) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap(
                MQConstant.clear_type, MQConstant.clear_all_cache,
                MQConstant.cache_type, cacheType));
        publishMessage(msg,false);
    }

    /**
     * 发布模板缓存清除消息
     * @param ids
     */
    public static void publishInvalidateTemplateModel(List<String> ids) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Template_Cache_Clear);
        // The consumer receives this map object as built here, because publishMessage passes the
        // message directly without serializing it.
        msg.setSendMessage(MapInitHelper.ofMap("templateIds",ids));
        publishMessage(msg,false);
    }


    /**
     * 发布模板填报授权缓存清除消息
     * @param modelNum
     */
    public static void publishInvalidateTemplateDispense(String modelNum) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("modelNum",modelNum));
        publishMessage(msg,false);
    }
}
