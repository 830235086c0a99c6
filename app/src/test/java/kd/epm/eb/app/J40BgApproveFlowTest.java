package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J40: the user submits a saved BG approve bill from its list (under the bgmd app, where it is not gated) into its
 * process, its approver a second user: the submitter may not audit it; the approver audits it from the list. The stored
 * bill is audited, another bill stays as it was. */
class J40BgApproveFlowTest {

    @Test
    void theApproverAuditsASubmittedBillFromTheList(@TempDir Path dir) throws Exception {
        Models.reset();
        String list = "list bcm_eb_approvebill kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillListPlugin app:bgmd select:AB7 ";
        String audit = " item:btn_audit op:audit=kd.epm.eb.budget.opplugin.approvebill.AuditOp";
        Path commands = Files.writeString(dir.resolve("approve.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save eb_templateentity number=T1,name=Plan,model=@epm_model:M01,templatetype=0",
                "save bos_user number=U2,name=Approver",
                "save bcm_eb_approvebill billno=AB7,billstatus=A,modelid=@epm_model:M01,entryentity[0].tempid=@eb_templateentity:T1 billno=AB8,billstatus=B",
                list + "option:approver=${@bos_user:U2} op:submit item:btn_audit",
                "user U2",
                list + audit,
                "user " + RequestContext.get().getCurrUserId()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("tip: 您不能审批该单据。") && printed.contains("form opened: wf_approvalpage_bac"), printed);
        assertEquals(1, QueryServiceHelper.query("bcm_eb_approvebill", "id", new QFilter("billno", "=", "AB7").toArray()).size(), printed);
        assertEquals("E", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB7").toArray()).getString("billstatus"), printed);
        assertEquals("B", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB8").toArray()).getString("billstatus"));
    }
}
