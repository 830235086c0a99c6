package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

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
}
