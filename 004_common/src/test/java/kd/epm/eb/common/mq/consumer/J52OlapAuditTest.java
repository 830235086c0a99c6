package kd.epm.eb.common.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MessageAcker;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;

/** J52: an audit event that cannot be indexed is discarded, not redelivered; a body of another kind is acknowledged. */
class J52OlapAuditTest {

    @Test
    void unindexableEventIsDiscardedOtherBodyIsAcknowledged() {
        List<String> acks = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                acks.add("ack " + messageId);
            }

            @Override
            public void discard(String messageId) {
                acks.add("discard " + messageId);
            }
        };
        OlapDataBusinessEvent event = new OlapDataBusinessEvent();
        event.setEsIndex("eb_olap_audit");

        new AuditConsumer().onMessage(event, "e1", false, acker);
        new AuditConsumer().onMessage("not an event", "e2", false, acker);

        assertEquals(List.of("discard e1", "ack e2"), acks);
    }
}
