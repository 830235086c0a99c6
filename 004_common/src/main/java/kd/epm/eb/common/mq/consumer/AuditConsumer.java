/*
 * Indexes audit events taken from the message queue. When the body is an OlapDataBusinessEvent, it
 * is serialized to JSON with a LocalDateFormat and inserted into the Elasticsearch index the event
 * names, and the message is then acknowledged. Any exception makes the message discarded instead.
 * A Stats record tagged with the message id is closed and logged on every path.
 */
package kd.epm.eb.common.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LocalDateFormat;
import kd.epm.eb.common.utils.base.StrUtils;

/**
 * @description: Audit listener
 */
public class AuditConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(AuditConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        OlapDataBusinessEvent event = null;

        Stats stats = new Stats("AuditConsumer");
        stats.appendMessage(StrUtils.format("messageId: {}", messageId));

        try {
            if(body instanceof OlapDataBusinessEvent){
                event = (OlapDataBusinessEvent) body;

                String eventString = JSONUtils.toJson(event, new LocalDateFormat());
                ElasticSearchService.getInstance().insertDoc(event.getEsIndex(), eventString);
            }

            // Bodies of any other type reach this ack as well, so they are acknowledged without
            // being indexed.
            acker.ack(messageId);
        }
        catch (Exception e) {
            stats.appendMessage("epm-consumer-error");
            log.error("epm-consumer-error", e);

            acker.discard(messageId);
        }
        finally {
            stats.close();
            log.info(stats.toString("epm-consumer"));
        }
    }
}
