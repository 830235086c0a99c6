package kd.epm.eb.business.easupgrade.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The EAS sync callback writes the counts it is sent onto the sync log of its trigger. */
class EasUpgradeTest {

    @Test
    void callbackFillsTheCountsOfItsTriggersLog() throws Exception {
        ORM.clearAll();
        for (long trigger : new long[] {77L, 78L}) {
            DynamicObject log = new DynamicObject(new DynamicObjectType("eb_eas_table_sync_log"));
            log.set("trigger", trigger);
            SaveServiceHelper.save(new DynamicObject[] {log});
        }

        new SyncCallBackServiceImpl().call(Map.of("trigger_id", 77L, "total_count", 10, "success_count", 9, "fail_count", 1));

        DynamicObject done = QueryServiceHelper.queryOne("eb_eas_table_sync_log", "total,success,fail,endtime", new QFilter("trigger", "=", 77L).toArray());
        DynamicObject other = QueryServiceHelper.queryOne("eb_eas_table_sync_log", "total", new QFilter("trigger", "=", 78L).toArray());
        assertEquals("10 9 1", done.getInt("total") + " " + done.getInt("success") + " " + done.getInt("fail"));
        assertNotNull(done.getDate("endtime"));
        assertEquals(null, other.get("total"));
    }
}
