/*
 * Sends two raw messages through the MQ consumer facade, a local cache clear for one key and an
 * empty object, and checks that the key reloads and which message was acked or discarded.
 */
package kd.epm.eb.ebBusiness.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MessageAcker;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;

/** A cache-clear message from MQ drops the cached entries it names and is acknowledged. */
class CacheMessagesTest {

    /**
     * Records each acker call with its kind and id, so the final check covers both outcome and
     * order.
     */
    private final List<String> acks = new ArrayList<>();

    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            acks.add("ack " + messageId);
        }

        @Override
        public void discard(String messageId) {
            acks.add("discard " + messageId);
        }
    };

    @Test
    void localCacheClearDropsTheKeyAndAMessageWithoutConsumerIsDiscarded() {
        // Primes the key with "old", so the later load returns the new supplier's value only if
        // the clear dropped the entry.
        GlobalCacheServiceHelper.getOrLoadNodeFixKey("model_dims", () -> "old");

        new MQConsumerFacade().onMessage("{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":{\"Local_cache_keys\":[\"model_dims\"]}}",
                "m1", false, acker);
        new MQConsumerFacade().onMessage("{}", "m2", false, acker);

        assertEquals("reloaded", GlobalCacheServiceHelper.getOrLoadNodeFixKey("model_dims", () -> "reloaded"));
        assertEquals(List.of("ack m1", "discard m2"), acks);
    }
}
