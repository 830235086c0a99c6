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

/** J06: the deploy-time upgrade of approve bills gives the bills without a sort value one, the older bill the smaller. */
class J06UpgradeServiceTest {

    @Test
    void approveBillsAreSortedByTheirCreationDate() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.save("epm_model", List.of("number=M01,name=M01,reporttype=4"));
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
        assertEquals(0L, (long) DB.query(null, "select count(*) from t_eb_approvebill where fsortval is null or fsortval = 0", rs -> rs.next() ? rs.getLong(1) : -1L));
    }
}
