/*
 * Checks the rule cache of control range 9. It saves rules 101 and 102 as enabled and rule 103 as
 * disabled, and rule 101 lists 102 as an offset successor. It reads the cache, saves enabled rule
 * 104, reads again and then clears the cache. The second read must still give only 101 and 102,
 * the first context must hold the offset link in both directions, and a read after clearing must
 * include 104.
 */
package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.service.Models;

/**
 * The enabled rules of a business model are cached with their offset links made two-way; a rule released later
 * is seen only once the cache is cleared.
 */
class BusinessRuleCacheTest {

    @Test
    void enabledRulesAreCachedUntilTheCacheIsCleared() {
        Models.reset();
        DynamicObject model = Models.model("RM", "4", new String[][] {{"Account", "A1"}});
        rule(model, 101L, "1", "102");
        rule(model, 102L, "1", null);
        rule(model, 103L, "0", null);
        RuleCacheService rules = RuleCacheService.getInstance();

        // This first read fills the cache. The read after 104 is saved is expected to return the
        // same ids, which shows the cached list is served and the table is not read again.
        RuleCacheContext first = rules.listRuleFromLocalCache(9L);
        rule(model, 104L, "1", null);
        Set<Long> cached = ids(rules.listRuleFromLocalCache(9L));
        // Clearing must come before the final read; without it 104 would stay hidden.
        rules.clearCache(9L);

        assertEquals(Set.of(101L, 102L), cached);
        // Only 101 names a successor, yet the expected map also links 102 back to 101.
        assertEquals(Map.of("101", Set.of("102"), "102", Set.of("101")), first.getOffSuccessorMap());
        assertEquals(Set.of(101L, 102L, 104L), ids(rules.listRuleFromLocalCache(9L)));
    }

    private static Set<Long> ids(RuleCacheContext context) {
        return context.getRuleDtoList().stream().map(r -> r.getId()).collect(Collectors.toSet());
    }

    private static void rule(DynamicObject model, Long id, String status, String offsetSuccessors) {
        DynamicObject rule = new DynamicObject(new DynamicObjectType("eb_bizruleset"));
        rule.set("model", model);
        rule.set("id", id);
        rule.set("number", "R" + id);
        rule.set("bizctrlrange", 9L);
        // The status is stored as a boolean that is true only for "1", so rule 103 is disabled and
        // never listed.
        rule.set("status", "1".equals(status));
        rule.set("offsetsuccessors", offsetSuccessors);
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }
}
