/*
 * Picks the consumer for a message by comparing its message type with three enum constants, and
 * builds a new consumer on each call.
 */
package kd.epm.eb.ebBusiness.mq.consumer;

import kd.epm.eb.ebBusiness.mq.MQMessage;
import kd.epm.eb.ebBusiness.mq.MQMessageTypeEnum;

/**
 * mq 消息消费类的工厂
 */
public class MessageConsumerFactory {


    /**
     * 获取消费类
     */
    public static IConsumer getConsumer(MQMessage msg){

        if(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == msg.getMessageType()){
            return new TemplateDispenseCacheConsumer();
        }else if(MQMessageTypeEnum.Type_Template_Cache_Clear == msg.getMessageType()){
            return new TemplateCacheConsumer();
        }else if(MQMessageTypeEnum.Type_Local_Cache_Clear == msg.getMessageType()){
            return new ClearLocalCacheConsumer();
        }
        // Any other type, including null, ends here with a RuntimeException naming that type.
        throw new RuntimeException(String.format("not fount %s's consumer ",msg.getMessageType()));
    }
}
