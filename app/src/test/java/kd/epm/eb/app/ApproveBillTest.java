/*
 * Runs the approve bill operation plugins and the list and form plugins through Launcher, then
 * checks what they print and what they leave stored. One case calls a check operation directly on
 * a bill saved with Models.save. The other two write a script of save, list and form commands to a
 * temporary file, run it with runFile, and then read the stored bills and the status column of
 * t_eb_reportprocess. Each case calls Models.reset() before building its own rows. Printed output
 * is collected in an in-memory buffer and passed to the assertions as their failure message, so a
 * failed check shows the whole run.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Approving a central main approve bill is refused while its child bills are not yet approved. */
class ApproveBillTest {

    /**
     * Only the main bill AB1 is saved, with centralbilltype M. The approve_check operation of
     * ApproveCheckOp is run on it by primary key and must end with a message that names the bill's
     * number.
     */
    @Test
    void approvingAMainBillWithOpenChildBillsIsCancelled() throws Exception {
        Models.reset();
        DynamicObject main = Models.save("eb_approvebill", "billno", "AB1", "centralbilltype", "M");

        // The selector id=<pk> picks the bill saved above. The print stream goes to a buffer that
        // is never read, because only the returned OperationResult is checked.
        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.ApproveBill.ApproveCheckOp", "approve_check", "eb_approvebill", List.of("id=" + main.getPkValue()));

        // The message carries the billno AB1, so renaming the bill in the save above also changes
        // this expected text.
        assertEquals("审批失败，当前单据【AB1】存在未审核通过的子审批单", result.getMessage());
    }

    /** In the approve bill list (the model and "my bills" chosen in its filter: the user's bills of the model are
     * listed, not another model's or another user's) the user submits a bill of one report, then, in the list opened
     * on its default model (no filter chosen), approves it locally on the confirm page the list opens: the report is
     * completed and leaves the bill, which, holding no other report, is deleted. */
    @Test
    void submittingThenApprovingABillCompletesItsReport(@TempDir Path dir) throws Exception {
        Models.reset();
        // Shared prefix of both list commands: form id, list plugin class and the bgmd app. The
        // trailing space lets the select, item and op tokens be appended directly.
        String list = "list eb_approvebill kd.epm.eb.formplugin.approveBill.ApproveBillListPlugin app:bgmd ";
        // Each @form:number value names a row saved earlier in the script, so rows must come
        // before the lines that point at them. AB9 belongs to model M02 and AB2 to user 10002, so
        // neither may show under the M01 and own-bills filter. AB1 is user 10001's bill of M01
        // with one entry for template T1. The single report process row ties T1, entity E1 and the
        // version, period and data type members to AB1.
        Path commands = Files.writeString(dir.resolve("approve.txt"), String.join("\n",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save epm_model number=M02,shownumber=M02,name=M02,reporttype=7",
                "save eb_approvebill billno=AB9,billstatus=A,modelid=@epm_model:M02,centralbilltype=M,createrid=10001L",
                "save bos_user id=10002L,number=bob,name=Bob",
                "save eb_approvebill billno=AB2,billstatus=A,modelid=@epm_model:M01,centralbilltype=M,createrid=10002L",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2",
                "save epm_versionmembertree model=@epm_model:M01,number=V1,name=V1",
                "save epm_bperiodmembertree model=@epm_model:M01,number=FY2024,name=FY2024",
                "save epm_datatypemembertree model=@epm_model:M01,number=D1,name=D1",
                "save eb_templateentity number=T1,name=Plan,model=@epm_model:M01",
                "save eb_approvebill billno=AB1,billstatus=A,modelid=@epm_model:M01,eborgid=@epm_entitymembertree:E1,centralbilltype=M,createrid=10001L,"
                        + "createdate=2024-01-31,dim_version=@epm_versionmembertree:V1,dim_period=@epm_bperiodmembertree:FY2024,"
                        + "dim_datatype=@epm_datatypemembertree:D1,entryentity[0].tempid=@eb_templateentity:T1",
                "save eb_reportprocess model=@epm_model:M01,template=@eb_templateentity:T1,entity=@epm_entitymembertree:E1,period=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,status=A,submitentity=@epm_entitymembertree:E1,approvebill=@eb_approvebill:AB1",
                list + "filter:modelid.name=${@epm_model:M01} filter:userperm=1 search select:AB9;AB2 select:AB1 item:btn_submit op:submit",
                list + "select:AB1 item:btn_audit",
                "form eb_approveopconfirm kd.epm.eb.formplugin.approveBill.ApproveOperationConfirmPlugin app:bgmd opinion=OK click:btn_confirm"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // runFile executes the script lines in order on one Launcher. The filtered list tries AB9
        // and AB2, then submits AB1. The unfiltered list selects AB1 and clicks audit. The form
        // command then enters opinion OK and confirms on the page that click opened.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Looked up by billno after the run. The null checked below shows the bill was deleted
        // once its only report left it.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("eb_approvebill", "billstatus", new kd.bos.orm.query.QFilter("billno", "=", "AB1").toArray());
        assertNull(bill, printed);
        // The output must contain the submit success and report AB9 and AB2 as not shown when
        // selected. It must never report AB1 that way and must not contain the given filter
        // message. It must print a list row for AB1 and none for AB9.
        assertTrue(printed.contains("operation submit succeeded") && printed.contains("not among the rows billlistap shows: AB9")
                && printed.contains("not among the rows billlistap shows: AB2") && !printed.contains("shows: AB1") && !printed.contains("常用过滤中没有")
                && printed.contains("list row: eb_approvebill{billno=AB1") && !printed.contains("list row: eb_approvebill{billno=AB9"), printed);
        // Reads the process table directly on the epm route. The lambda collects every fstatus in
        // result order, so exactly one row with status 5 is expected.
        assertEquals(List.of("5"), DB.query(DBRoute.of("epm"), "select fstatus from t_eb_reportprocess", rs -> {
            List<String> statuses = new java.util.ArrayList<>();
            while (rs.next()) {
                statuses.add(rs.getString(1));
            }
            return statuses;
        }), printed);
    }

    /** A submitted bill of two reports, one of them edited since it was made, is rejected: both reports are
     * marked rejected. */
    @Test
    void rejectingABillOfAnEditedAndAnUneditedReportRejectsBoth(@TempDir Path dir) throws Exception {
        Models.reset();
        // AB1 is saved already in status B with two entries, templates T1 and T2, each backed by a
        // process row in status 3. Only the T1 row carries a modifier and a modify date, which
        // makes it the edited report.
        Path commands = Files.writeString(dir.resolve("reject.txt"), String.join("\n",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2",
                "save epm_versionmembertree model=@epm_model:M01,number=V1,name=V1",
                "save epm_bperiodmembertree model=@epm_model:M01,number=FY2024,name=FY2024",
                "save epm_datatypemembertree model=@epm_model:M01,number=D1,name=D1",
                "save eb_templateentity number=T1,name=Plan,model=@epm_model:M01",
                "save eb_templateentity number=T2,name=Cost,model=@epm_model:M01",
                "save eb_approvebill billno=AB1,billstatus=B,committype=1,modelid=@epm_model:M01,eborgid=@epm_entitymembertree:E1,createrid=10001L,"
                        + "createdate=2024-01-31,dim_version=@epm_versionmembertree:V1,dim_period=@epm_bperiodmembertree:FY2024,"
                        + "dim_datatype=@epm_datatypemembertree:D1,entryentity[0].tempid=@eb_templateentity:T1,entryentity[1].tempid=@eb_templateentity:T2",
                "save eb_reportprocess model=@epm_model:M01,template=@eb_templateentity:T1,entity=@epm_entitymembertree:E1,period=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,status=3,approvebill=@eb_approvebill:AB1,modifier=10001L,"
                        + "modifydate=2024-02-01",
                "save eb_reportprocess model=@epm_model:M01,template=@eb_templateentity:T2,entity=@epm_entitymembertree:E1,period=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,status=3,approvebill=@eb_approvebill:AB1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same Launcher runs the script and then the operation, so the operation acts on the
        // rows the script saved.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(commands.toString());

        // Rejection is the unsubmit operation key of AuditOp, applied to the bill selected by
        // billno=AB1.
        OperationResult result = launcher.runOperation("kd.epm.eb.opplugin.ApproveBill.AuditOp", "unsubmit", "eb_approvebill", List.of("billno=AB1"));

        assertTrue(result.isSuccess(), out.toString(StandardCharsets.UTF_8));
        // Two rows are expected, both with status 11, whether or not their report was edited.
        assertEquals(List.of("11", "11"), DB.query(DBRoute.of("epm"), "select fstatus from t_eb_reportprocess", rs -> {
            List<String> statuses = new java.util.ArrayList<>();
            while (rs.next()) {
                statuses.add(rs.getString(1));
            }
            return statuses;
        }));
    }
}
