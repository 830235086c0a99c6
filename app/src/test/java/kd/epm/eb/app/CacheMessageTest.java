package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

/** A queue message that clears a model's dimension caches empties what was cached about the dimension; the next read loads again. */
class CacheMessageTest {

    @Test
    void aClearMessageEmptiesTheDimensionsCache() throws Exception {
        Models.reset();
        GlobalCacheServiceHelper.getOrLoadAboutDim("M01", "Entity#members", () -> "old");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertTrue(new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).deliver("kd.epm.eb.ebBusiness.mq.MQConsumerFacade",
                "{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":{\"clear_type\":\"clear_all_like\",\"cache_type\":\"DimMemberCache\","
                        + "\"model\":\"M01\",\"dim\":\"Entity\"}}", null));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("message acked"), out.toString(StandardCharsets.UTF_8));
        assertEquals("new", GlobalCacheServiceHelper.getOrLoadAboutDim("M01", "Entity#members", () -> "new"));
    }

    /** A virtual member added to a model (E1._inv, the hidden child of E1) is broadcast: its receiver hands it to
     * the rule cache update, and the released rule for E1 now also covers E1._inv. */
    @Test
    void aVirtualMemberBroadcastReachesTheRuleCache(@TempDir Path dir) throws Exception {
        String printed = RuleReleaseTest.run(dir,
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01}"
                        + " select:billlistap=Account:A1:1 item:btn_release",
                "form eb_rule_release kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin item:btn_release",
                "form eb_rule_release_alert kd.epm.eb.formplugin.rulemanage.RuleReleaseAlertPlugin click:btn_release",
                "mq kd.epm.eb.common.mq.consumer.VirtualMemberAddConsumer '{\"modelId\":${@epm_model:M01},\"virtualMemberMap\":{\"Entity\":{\"E1\":\"E1._inv\"}}}'"
                        + " kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent");

        long bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter("number", "=", "B1").toArray()).getLong("id");
        assertEquals(java.util.Set.of("E1", "E1._inv"), RuleCacheService.getInstance().listRuleFromLocalCache(bizModel).getRuleDtoList().get(0)
                .getLeftMembers().get("Entity"), printed);
    }
}
