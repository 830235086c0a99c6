package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J40: auditing a BG approve bill sets the stored bill, found by its number, to audited. */
class J40BgApproveFlowTest {

    @Test
    void auditMarksTheStoredBillAudited() throws Exception {
        Models.reset();
        Models.save("bcm_eb_approvebill", "billno", "AB7", "billstatus", "B");
        Models.save("bcm_eb_approvebill", "billno", "AB8", "billstatus", "B");

        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.budget.opplugin.approvebill.AuditOp", "audit", "bcm_eb_approvebill", List.of("billno=AB7"));

        assertEquals("E", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB7").toArray()).getString("billstatus"));
        assertEquals("B", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB8").toArray()).getString("billstatus"));
    }
}
