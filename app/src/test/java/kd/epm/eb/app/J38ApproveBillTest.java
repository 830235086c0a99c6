package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J38: approving a central main approve bill is refused while its child bills are not yet approved. */
class J38ApproveBillTest {

    @Test
    void approvingAMainBillWithOpenChildBillsIsCancelled() throws Exception {
        Models.reset();
        DynamicObject main = Models.save("eb_approvebill", "billno", "AB1", "centralbilltype", "M");

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.ApproveBill.ApproveCheckOp", "approve_check", "eb_approvebill", List.of("id=" + main.getPkValue()));

        assertEquals("审批失败，当前单据【AB1】存在未审核通过的子审批单", result.getMessage());
    }

    /** J38: once its child bill is approved, the main bill passes the approve check and approving it stores it as audited. */
    @Test
    void approvingAMainBillAfterItsChildBillsPassesAndStoresAudit() throws Exception {
        Models.reset();
        DynamicObject main = Models.save("eb_approvebill", "billno", "AB1", "centralbilltype", "M", "billstatus", "B");
        DynamicObject child = Models.save("eb_approvebill", "billno", "AB1-1", "centralbilltype", "C", "billstatus", "B", "parentbillid", main.getPkValue());
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String audit = "kd.epm.eb.opplugin.ApproveBill.AuditOp";

        launcher.runOperation(audit, "audit", "eb_approvebill", List.of("id=" + child.getPkValue()));
        OperationResult check = launcher.runOperation("kd.epm.eb.opplugin.ApproveBill.ApproveCheckOp", "approve_check", "eb_approvebill", List.of("id=" + main.getPkValue()));
        launcher.runOperation(audit, "audit", "eb_approvebill", List.of("id=" + main.getPkValue()));

        assertTrue(check.isSuccess(), check.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(main.getPkValue(), "eb_approvebill");
        assertEquals("E", stored.getString("billstatus"));
    }
}
