/*
 * Caches "old" under model M01 and key Entity#members. It then delivers a Type_Local_Cache_Clear
 * JSON message asking for a clear_all_like of DimMemberCache for M01 and Entity, and checks both
 * the ack and that the next read runs its loader again.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.GlobalCacheServiceHelper;

/** J08: a queue message that clears a model's dimension caches empties what was cached about the dimension; the next read loads again. */
class J08CacheMessageTest {

    @Test
    void aClearMessageEmptiesTheDimensionsCache() throws Exception {
        Models.reset();
        GlobalCacheServiceHelper.getOrLoadAboutDim("M01", "Entity#members", () -> "old");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertTrue(new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).deliver("kd.epm.eb.ebBusiness.mq.MQConsumerFacade",
                "{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":{\"clear_type\":\"clear_all_like\",\"cache_type\":\"DimMemberCache\","
                        + "\"model\":\"M01\",\"dim\":\"Entity\"}}", null));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("message acked"), out.toString(StandardCharsets.UTF_8));
        // The loader's "new" comes back only if the cached "old" was removed; a surviving entry
        // would fail this check.
        assertEquals("new", GlobalCacheServiceHelper.getOrLoadAboutDim("M01", "Entity#members", () -> "new"));
    }
}
