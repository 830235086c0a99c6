/*
 * Builds a model whose Entity dimension holds E1 and E2, and a central range that lists only E1.
 * It runs the range save plugin's transaction step, then asks the olap member service whether each
 * member may be deleted. E1 is refused with a message naming model CR. E2, which no range uses,
 * passes, so the refusal comes from the recorded quote and not from the dimension as a whole.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.opplugin.CentralRangeSaveQuoteOp;

/**
 * J70: saving a central range records, through the member quote service, the entity members it uses; the member
 * delete check of the olap member service then refuses those members and names the range's kind.
 */
class J70CentralRelationTest {

    @Test
    void aMemberQuotedByASavedRangeCannotBeDeleted() {
        // Clears the stores and caches so that ids and quotes left by other tests cannot reach
        // this check.
        Models.reset();
        DynamicObject model = Models.model("CR", "4", new String[][] {{"Entity", "E1", "E2"}});
        Long modelId = (Long) model.getPkValue();
        DynamicObject e1 = member("E1");
        Long dimensionId = e1.getLong("dimension");
        DynamicObject range = Models.row("eb_centralrelrange", "id", 50L, "number", "R1", "model", model);
        // E1 is the range's only entity member, so it alone should be quoted.
        range.getDynamicObjectCollection("entityrange").add(Models.row("entityrange", "fbasedataid", e1));

        // Only the transaction step runs, with the operation key save, and the quote is recorded
        // there.
        new CentralRangeSaveQuoteOp().beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {range}));

        // The arguments are the model id, the dimension id, 0L and the ids to delete; E1's id goes
        // in a one-element array.
        KDBizException refused = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb",
                "OlapMemberService", "checkDeleteMember", modelId, dimensionId, 0L, new Long[] {e1.getLong("id")}));
        assertEquals("Entity成员(E1_E1)或者下级成员被(归口管控范围{体系:CR-CR})引用", refused.getMessage());
        // The same call with E2's id must not throw.
        assertDoesNotThrow(() -> DispatchServiceHelper.invokeBizService("epm", "eb",
                "OlapMemberService", "checkDeleteMember", modelId, dimensionId, 0L, new Long[] {member("E2").getLong("id")}));
    }

    /**
     * Looks a member up by number alone across the whole tree table. E1 and E2 are unique here
     * only because reset emptied the store and this model holds one of each.
     */
    private static DynamicObject member(String number) {
        return QueryServiceHelper.queryOne("epm_entitymembertree", "id,dimension", new QFilter("number", "=", number).toArray());
    }
}
