/*
 * Publishes an OlapDataBusinessEvent to the kd.epm.eb.audit queue in the epm region. It either
 * binds the message to the current database transaction or publishes it at once. A new publisher
 * is created for each call and closed in finally. Exceptions from creating or publishing propagate
 * to the caller.
 */
package kd.epm.eb.common.mq.publisher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;

/**
 * @description: Audit publisher
 */
public class AuditPublisher {

    private static final Log LOG = LogFactory.getLog(AuditPublisher.class);

    public static final String MQ_REGION = "epm";
    public static final String MQ_QUEUE_NAME = "kd.epm.eb.audit";

    public static void publishMessage(OlapDataBusinessEvent event, boolean inObTransaction){
        LOG.info("AuditPublisher.publish");

        MessagePublisher pub = null;

        try {
            pub = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE_NAME);
            if (inObTransaction) {
                // The message is published in the same local transaction space with current db operation.
                pub.publishInDbTranscation(event);
            } else {
                pub.publish(event);
            }
        }
        finally {
            // pub is still null if createSimplePublisher threw, so this guard keeps a
            // NullPointerException from replacing that exception.
            if (pub != null) {
                pub.close();
            }
        }
    }
}
