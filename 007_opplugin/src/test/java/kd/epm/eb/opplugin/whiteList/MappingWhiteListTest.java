/*
 * Two tests drive save ops directly against a reset database. One saves a white list whose bill
 * entries repeat a bill type, then checks both the refusal and the table it leaves behind. The
 * other fills the member-mapping cache, changes the rows underneath it, and checks that running
 * the mapping save op makes the next cache read see the change.
 */
package kd.epm.eb.opplugin.whiteList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.opplugin.Ops;
import kd.epm.eb.opplugin.mapping.BgMappingSaveOp;

/** Saving white lists clears the free-type mapping bills and refuses a bill type listed twice. */
class MappingWhiteListTest {

    @Test
    void freeTypeBillsAreClearedAndARepeatedBillTypeIsRefused() {
        DB.reset();
        // There are two white-bill rows and two mapping rows, and only mapping 1 is flagged as
        // free type with '1'.
        DB.executeScript("insert into t_eb_whitebill(fid) values (1), (2); insert into t_eb_dimmembermapping(fid, fisfreetype) values (1, '1'), (2, '0')");
        DynamicObject billType = Ops.row("bos_billtype", "id", 9L, "number", "er_expense", "name", "Expense");
        DynamicObject list = Ops.row("eb_whitelist", "number", "W1");
        // The same bill type goes into the bill entries twice; this repeat is what the save must
        // refuse.
        list.getDynamicObjectCollection("bill").add(Ops.row("bill", "fbasedataid", billType));
        list.getDynamicObjectCollection("bill").add(Ops.row("bill", "fbasedataid", billType));

        KDBizException refused = assertThrows(KDBizException.class,
                () -> new WhiteListSaveOp().beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {list})));

        // The count is read after the throw, and only one of the two seeded white-bill rows is
        // expected to remain.
        assertEquals(Integer.valueOf(1), DB.query(null, "select count(*) from t_eb_whitebill", rs -> rs.next() ? rs.getInt(1) : -1));
        assertEquals("编码为(er_expense-Expense)的白名单引用了重复的单据类型(er_expense-Expense)。", refused.getMessage());
    }

    /** Saving a member mapping through its op makes control read its new member pairs, not the cached ones. */
    @Test
    void savedMappingIsReadWithItsNewMemberPairs() {
        DB.reset();
        DB.executeScript("insert into t_eb_dimmembermapping(fid, fnumber, fdim, fbusinessbasedata, fuseassistdata, fisexitnoleaf, fbusinessbasedataext, fisfreetype)"
                + " values (71, 'M71', 'Account', 'bd_accountview', '0', '0', null, '0');"
                + "insert into t_eb_membermapping(fid, fentryid, fbizmemberid, fbiznumber, fbizname, frange, fbizmemberiextid, fbiznumberext, fbiznameext,"
                + " fdimmemberid, fdimmemnumber, fdimmemname, fbudimmemberid, fbudimmemnumber, fbudimmemname, fmorebussdata, fwildcardstatus, fentrystatus)"
                + " values (71, 1, '11', '6601', 'Travel', '10', null, null, null, '21', 'A01', 'Trip', null, null, null, null, '0', '1')");
        BizModel model = new BizModel(Ops.row("epm_model", "id", 1L));
        // This first read fills the cache for mapping 71 with the pair 6601 to A01.
        BgMemMappingServiceHelper.queryCacheByMapping(model, Set.of(71L));
        // The update goes straight to the table, so the cache still holds A01 until something
        // invalidates it.
        DB.executeScript("update t_eb_membermapping set fdimmemnumber = 'A02' where fid = 71");

        new BgMappingSaveOp().beforeExecuteOperationTransaction(
                new BeforeOperationArgs("save", new DynamicObject[] {Ops.row("eb_dimmembermapping", "id", 71L, "dimnumber", "Account")}));

        // Reading A02 proves that the op's before-transaction step dropped or refreshed the cached
        // pairs of mapping 71. The pair is looked up by its business number 6601.
        assertEquals("A02", BgMemMappingServiceHelper.queryCacheByMapping(model, Set.of(71L)).get(71L).getOnlyEntry().get("6601").get("bginu"));
    }
}
