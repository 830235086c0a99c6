package kd.epm.eb.opplugin.whiteList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.epm.eb.opplugin.Ops;

/** J16: saving white lists clears the free-type mapping bills and refuses a bill type listed twice. */
class J16MappingWhiteListTest {

    @Test
    void freeTypeBillsAreClearedAndARepeatedBillTypeIsRefused() {
        DB.executeScript("drop table if exists t_eb_whitebill; drop table if exists t_eb_dimmembermapping;"
                + "create table t_eb_whitebill(fid bigint); create table t_eb_dimmembermapping(fid bigint, fisfreetype char(1));"
                + "insert into t_eb_whitebill values (1), (2); insert into t_eb_dimmembermapping values (1, '1'), (2, '0')");
        DynamicObject billType = Ops.row("bos_billtype", "id", 9L, "number", "er_expense", "name", "Expense");
        DynamicObject list = Ops.row("eb_whitelist", "number", "W1");
        list.getDynamicObjectCollection("bill").add(Ops.row("bill", "fbasedataid", billType));
        list.getDynamicObjectCollection("bill").add(Ops.row("bill", "fbasedataid", billType));

        KDBizException refused = assertThrows(KDBizException.class,
                () -> new WhiteListSaveOp().beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {list})));

        assertEquals(Integer.valueOf(1), DB.query(null, "select count(*) from t_eb_whitebill", rs -> rs.next() ? rs.getInt(1) : -1));
        assertEquals("编码为(er_expense-Expense)的白名单引用了重复的单据类型(er_expense-Expense)。", refused.getMessage());
    }
}
