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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A user who manages no model is refused the list (cleanly); the user submits a saved BG approve bill (its row a BG
 * template's) from its list (under the bgmd app, where it is not gated) into its process, its approver a second user: the
 * submitter may not audit it; the approver audits it from the list, and unaudits it (a bill not audited is refused by its
 * number): the bill is stored anew, unaudited with its rows, and opens on its page. */
class BgApproveFlowTest {

    @Test
    void theApproverAuditsASubmittedBillFromTheList(@TempDir Path dir) throws Exception {
        Models.reset();
        String list = "list bcm_eb_approvebill kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillListPlugin app:bgmd select:AB7 ";
        String audit = " item:btn_audit op:audit=kd.epm.eb.budget.opplugin.approvebill.AuditOp";
        Path commands = Files.writeString(dir.resolve("approve.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save eb_templateentity_bg number=T1,name=Plan,model=@epm_model:M01,templatetype=0",
                "save bos_user number=U2,name=Approver",
                "save bos_user number=U3,name=Nobody",
                "save bos_user id=" + RequestContext.get().getCurrUserId() + "L,number=U1,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=U1,modelpermentry[1].eusers=U2",
                "save wf_model entity=bcm_eb_approvebill,nodenumber=N1,nodename=Audit",
                "save bcm_eb_approvebill billno=AB7,billstatus=A,modelid=@epm_model:M01,entryentity[0].tempid=@eb_templateentity_bg:T1 billno=AB8,billstatus=B,modelid=@epm_model:M01",
                "user U3",
                "list bcm_eb_approvebill kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillListPlugin app:bgmd",
                "user " + RequestContext.get().getCurrUserId(),
                list + "option:approver=${@bos_user:U2} op:submit item:btn_audit",
                "user U2",
                list + audit,
                list.replace("AB7", "AB7;AB8") + "item:btn_unaudit",
                "bill bcm_eb_approvebill kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillEditPlugin app:bgmd pk:AB7",
                "user " + RequestContext.get().getCurrUserId()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("tip: 您不能审批该单据。") && printed.contains("form opened: wf_approvalpage_bac"), printed);
        assertTrue(printed.contains("view bos_list error: 请分配或新建体系。") && !printed.contains("failed:"), printed);
        assertTrue(printed.contains("list row: bcm_eb_approvebill{billno=AB7")
                && !printed.replace("view bos_list error: 请分配或新建体系。", "").contains("error:"), printed);
        assertTrue(printed.contains("AB7：反审核成功") && printed.contains("AB8：只能反审核审批通过的报表单据。"), printed);
        DynamicObject unaudited = QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus,entryentity.tempid.number tn",
                new QFilter("billno", "=", "AB7").toArray());
        assertEquals("A T1", unaudited.getString("billstatus") + " " + unaudited.getString("tn"), printed);
        assertEquals("B", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB8").toArray()).getString("billstatus"));
    }

    /** A model manager unaudits from the list an audited bill that has no rows: it is refused by its number (the bill is not
     * stored anew) instead of the unaudit failing. */
    @Test
    void anAuditedBillWithoutRowsIsRefusedOnUnaudit(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("unaudit.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save bos_user id=" + RequestContext.get().getCurrUserId() + "L,number=U1,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=U1",
                "save bcm_eb_approvebill billno=AB9,billstatus=E,modelid=@epm_model:M01",
                "list bcm_eb_approvebill kd.epm.eb.budget.formplugin.ebApproveFlow.ApproveBillListPlugin app:bgmd select:AB9 item:btn_unaudit"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("tip: AB9：更新单据状态失败") && !printed.contains("failed:"), printed);
        assertEquals("E", QueryServiceHelper.queryOne("bcm_eb_approvebill", "billstatus", new QFilter("billno", "=", "AB9").toArray()).getString("billstatus"));
    }
}
