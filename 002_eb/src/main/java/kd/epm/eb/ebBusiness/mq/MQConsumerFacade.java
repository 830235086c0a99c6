/*
 * Receives queue messages, parses their text as MQMessage JSON, and hands each one to the consumer
 * that MessageConsumerFactory picks for it.
 */
package kd.epm.eb.ebBusiness.mq;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.ebBusiness.mq.consumer.MessageConsumerFactory;

public class MQConsumerFacade implements MessageConsumer {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,MQConsumerFacade.class);


    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Parsing happens before the try block, so malformed JSON throws to the caller without an
        // ack or a discard.
        MQMessage msg = MQMessage.cast(message.toString());
        try {
            log.startWatch();
            MessageConsumerFactory.getConsumer(msg).onMessage(msg, messageId, resend, acker);

            log.infoEnd(String.format("bcm-consumer message-->%s", msg.genSendMQFormatMessage()));
            // The message is acked only after the consumer returns normally. Any exception from
            // the consumer discards it instead and logs the message JSON.
            acker.ack(messageId);
        } catch (Exception e) {
            acker.discard(messageId);
            log.error(String.format("bcm-consumer-error,message is::%s", msg.genSendMQFormatMessage()), e);
        }
    }
}
