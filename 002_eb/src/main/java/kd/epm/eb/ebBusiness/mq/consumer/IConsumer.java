/*
 * Contract for handling one MQ message, given its id, resend flag and acker.
 */
package kd.epm.eb.ebBusiness.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.epm.eb.ebBusiness.mq.MQMessage;

/**
 * mq 的消费者
 */
public interface IConsumer {

	void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
