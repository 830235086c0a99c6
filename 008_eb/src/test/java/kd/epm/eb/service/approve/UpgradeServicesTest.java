/*
 * Runs the approve-bill sort value upgrade the way the upgrade host calls it. It checks the rows
 * the upgrade fills and that a second run changes nothing.
 */
package kd.epm.eb.service.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;

/** A deploy-time upgrade, as the host calls it, rewrites legacy rows with its SQL, once. */
class UpgradeServicesTest {

    @Test
    void billsWithoutSortValueGetOneInCreationOrderAndOnlyOnce() {
        DB.reset();
        // Bills 1 and 2 lack a sort value, and bill 2 is the older; bill 3 already has 7.
        DB.executeScript("insert into t_eb_approvebill(fid, fcreatedate, fsortval) values (1, '2024-02-01', null), (2, '2024-01-01', null), (3, '2023-01-01', 7)");

        UpgradeResult result = new ApproveBillSortValUpServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "epm", "eb.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The older bill gets 10000 and the next gets 20000, while the existing 7 is kept.
        assertEquals(Map.of(1L, 20000L, 2L, 10000L, 3L, 7L), sortValues());

        // Clearing bill 1 again and rerunning tests the run-once rule: the value must stay null.
        DB.execute(null, "update t_eb_approvebill set fsortval = null where fid = 1");
        assertTrue(new ApproveBillSortValUpServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "epm", "eb.sql").isSuccess());
        assertEquals(null, sortValues().get(1L), "the step is recorded as done and does not run twice");
    }

    private static Map<Long, Long> sortValues() {
        return DB.query(null, "select fid, fsortval from t_eb_approvebill", rs -> {
            Map<Long, Long> values = new HashMap<>();
            while (rs.next()) {
                // getObject is cast so that a null column stays null in the map.
                values.put(rs.getLong(1), (Long) rs.getObject(2));
            }
            return values;
        });
    }
}
