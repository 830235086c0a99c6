package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J40: submitting and auditing a BG approve bill set the stored bill, found by its number, to submitted and audited. */
class J40BgApproveFlowTest {

    @Test
    void auditMarksTheStoredBillAudited() throws Exception {
        Models.reset();
        Models.save("bcm_eb_approvebill", "billno", "AB7", "billstatus", "A");
        Models.save("bcm_eb_approvebill", "billno", "AB8", "billstatus", "B");
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        // the rows name the saved bill by its number: it is submitted and audited, and stored once
        launcher.runOperation("kd.epm.eb.budget.opplugin.approvebill.AuditOp", "submit", "bcm_eb_approvebill", List.of("billno=AB7"));
        launcher.runOperation("kd.epm.eb.budget.opplugin.approvebill.AuditOp", "audit", "bcm_eb_approvebill", List.of("billno=AB7"));

        assertEquals(1, QueryServiceHelper.query("bcm_eb_approvebill", "id", new QFilter("billno", "=", "AB7").toArray()).size());
        assertEquals("E", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB7").toArray()).getString("billstatus"));
        assertEquals("B", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB8").toArray()).getString("billstatus"));
    }
}
