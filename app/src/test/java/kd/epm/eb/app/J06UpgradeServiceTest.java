/*
 * Runs two upgrade services through launcher.service, both called with the same version, app and
 * script arguments, and checks their effect with DB.query. The first test saves two approve bills,
 * with the later-dated one saved first. After the sort upgrade, ordering by fsortval must give the
 * older bill first, and no bill may keep a null or zero value. The second test runs the open API
 * upgrade twice and expects two successes and a single joined sort row.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

/** J06: the deploy-time upgrades: approve bills without a sort value get one, the older bill the smaller; the open API sort is upgraded. */
class J06UpgradeServiceTest {

    @Test
    void approveBillsAreSortedByTheirCreationDate() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.save("epm_model", List.of("number=M01,name=M01,reporttype=4"));
        // Saving the later bill first means a sort that followed save order would fail the order
        // check below.
        Object later = launcher.save("eb_approvebill", List.of("billno=AB2,billstatus=B,modelid=M01,createdate=2024-03-02")).get(0).getPkValue();
        Object older = launcher.save("eb_approvebill", List.of("billno=AB1,billstatus=B,modelid=M01,createdate=2024-03-01")).get(0).getPkValue();

        assertTrue(launcher.service("ApproveBillSortValUpService", "beforeExecuteSqlWithResult", List.of("1.0", "1", "epm", "upgrade.sql")));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("result: success=true"), out.toString(StandardCharsets.UTF_8));
        List<Object> sorted = DB.query(null, "select fid from t_eb_approvebill order by fsortval", rs -> {
            List<Object> bills = new ArrayList<>();
            while (rs.next()) {
                bills.add(rs.getLong(1));
            }
            return bills;
        });
        assertEquals(List.of(older, later), sorted);
        // The lambda yields -1 for no row, so an empty result cannot pass as 0.
        assertEquals(0L, (long) DB.query(null, "select count(*) from t_eb_approvebill where fsortval is null or fsortval = 0", rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    /** J06: the open API upgrade inserts this application's API sort and its name, and updates them when run again. */
    @Test
    void openApiSortIsInsertedThenUpdated() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.service("OpenApiUpgradeService", "beforeExecuteSqlWithResult", List.of("1.0", "1", "sys", "upgrade.sql"));
        launcher.service("OpenApiUpgradeService", "beforeExecuteSqlWithResult", List.of("1.0", "1", "sys", "upgrade.sql"));

        String shown = out.toString(StandardCharsets.UTF_8);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences;
        // for example, two success lines give three pieces.
        assertEquals(2, shown.split("result: success=true", -1).length - 1, shown);
        // Returns text only when the first row is also the last, so a duplicate insert on the
        // rerun makes it null and fails.
        assertEquals("eb 预算管理", DB.query(null, "select s.fnumber, l.fname from t_openapi_custom_sort s join t_openapi_custom_sort_l l on l.fid = s.fid",
                rs -> rs.next() && rs.isLast() ? rs.getString(1) + " " + rs.getString(2) : null));
    }
}
