/*
 * Drives budget-app operations, forms and command scripts through a Launcher and checks the
 * results by querying the saved data and by searching the log the Launcher prints. Every test
 * first calls Models.reset, then sets up rows or a script, runs it, and asserts on what was stored
 * and printed. The tests cover disabling split schemes, an approval bill audited through its
 * workflow to the end, and a split scheme imported from a filled spreadsheet template. The status
 * helper reads a central approval bill's status, and the cell helper reads one cube cell through
 * the OLAP service.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** A split scheme that already produced split bills cannot be disabled. */
class CentralApprovalTest {

    @Test
    void disablingASchemeWithSplitBillsIsCancelled() throws Exception {
        Models.reset();
        // The split bill links to scheme id 5, the first of the two rows disabled below; scheme 6
        // has no bill.
        Models.save("eb_bgdecompose", "billno", "D1", "decomposescheme", Models.row("eb_decomposescheme", "id", 5L));

        // The printed log goes to a discarded stream because only the OperationResult is checked.
        // The rows are given as field=value strings, one per selected scheme.
        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgSplitSchemeEnableOp", "disable", "eb_decomposescheme",
                        List.of("id=5,number=S1", "id=6,number=S2"));

        // The operation fails as a whole even though S2 has no split bill, and the message names
        // only S1.
        assertFalse(result.isSuccess());
        assertEquals("方案[S1]已生成分解单，不可禁用", result.getMessage());
    }

    /** A split scheme without split bills is disabled and stored disabled. */
    @Test
    void aSchemeWithoutSplitBillsIsDisabled() throws Exception {
        Models.reset();
        // The scheme is stored enabled ("1"), and its generated id is read back from the saved
        // row.
        long id = Models.save("eb_decomposescheme", "number", "S3", "enable", "1").getLong("id");
        // The split bill points at id + 1, a different scheme, so the check has to match the exact
        // scheme id and not just any existing split bill.
        Models.save("eb_bgdecompose", "billno", "D1", "decomposescheme", Models.row("eb_decomposescheme", "id", id + 1));

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgSplitSchemeEnableOp", "disable", "eb_decomposescheme",
                        List.of("id=" + id + ",number=S3"));

        assertTrue(result.isSuccess());
        // A disabled scheme is stored with enable "0".
        assertEquals("0", QueryServiceHelper.queryOne("eb_decomposescheme", "enable", new QFilter[] {new QFilter("id", "=", id)}).getString("enable"));
    }

    /** Two apply bills submitted are each filed in an approval bill in its process (its model: one approval
     * node whose variable names the approval plan P01, of which the user is the approver); the central approval list
     * shows them submitted, pending with the user, of plan P01; the user audits the first (the approval page opens on
     * the user's task): a rejection is refused, the node passes (its record kept: the node, the plan) and the process
     * ends: the approval bill is audited (D), its apply bill approved, the other bill and its apply bill stay submitted.
     * The amounts the bills' rows hold are in the cube (written when each apply bill was saved). */
    @Test
    void theApproverAuditsAnApprovalBillToItsEnd(@TempDir Path dir) throws Exception {
        Models.reset();
        // applyModel returns a list that can be appended to, holding the script that builds model
        // M01 and its apply setup. The lines added below run after it, so they can refer to M01
        // and the user me.
        List<String> lines = ApplyBillTest.applyModel();
        // auditortype=1 with person me makes the user the approver of plan P01.
        lines.add("save eb_centralappplan number=P01,name=Plan1,model=@epm_model:M01,iscenapprove=false,templateentity[0].template=@eb_applytemplate:T1,"
                + "approverentity[0].auditortype=1,approverentity[0].person=@bos_user:me");
        // The workflow node's variable AuditTask1 defaults to P01, which ties the approval node to
        // plan P01.
        lines.add("save wf_model entity=eb_centralappbill,nodenumber=AuditTask1,nodename=BudgetApproval,variables[0].name=AuditTask1,variables[0].defaultvalue=P01");
        // Each apply bill's amount goes into the cube when it is saved; these are the 100 and 50
        // that cell() reads at the end.
        lines.add(ApplyBillTest.applyBill("E1", "A1", "100"));
        lines.add(ApplyBillTest.applyBill("E2", "A2", "50"));
        lines.add("form eb_cenappbilllist kd.epm.eb.formplugin.centralapproval.ApproveBillListNew app:eb select:entryentity=0 item:btn_audit");
        String op = "=kd.epm.eb.opplugin.centralapproval.AuditOp";
        // auditback and auditpass are both bound to AuditOp and run in that order, so the
        // rejection is refused before the pass ends the process.
        lines.add("form wf_approvalpage_bac kd.bos.form.plugin.AbstractFormPlugin op:auditback" + op + " op:auditpass" + op);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Files.write returns the script's path, and runFile executes its lines in order.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("central.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The whole log is passed as the assertion message, so a failure shows everything the run
        // printed.
        assertTrue(printed.contains("view eb_cenappbilllist form opened: wf_approvalpage_bac"), printed);
        assertTrue(printed.contains("billstatus=B, modifier=10001, source=SB-1,") && printed.contains("dealer=BudgetApproval/Me, approveentity=Plan1,"), printed);
        assertTrue(printed.contains("operation cancelled: 预算申报审批单不支持驳回，请使用表单上的驳回调整"), printed);
        // The first approval bill is audited (D) and the second stays submitted (B).
        assertEquals("D B", status("S1-CA1") + " " + status("S1-CA2"), printed);
        // The approval record is keyed by the approval bill's number.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("eb_centralapprecord", new QFilter("approvebillno", "=", "S1-CA1").toArray());
        DynamicObject entry = record.getDynamicObjectCollection("centralapprecentity").get(0);
        // The record's entry holds the node name in order, the plan number, status "0" and the
        // approver's number.
        assertEquals("BudgetApproval P01 0 me", entry.getString("order") + " " + entry.getString("approveplans") + " " + entry.getString("status") + " "
                + entry.getDynamicObject("approver").getString("number"), printed);
        // The apply bills use their own codes: D for the approved bill, C for the one still
        // submitted. These are not the approval bill's D/B.
        assertEquals("D", QueryServiceHelper.queryOne("eb_bgapplybill", "billstatus", new QFilter("billnumber", "=", "SB-1").toArray()).getString("billstatus"), printed);
        assertEquals("C", QueryServiceHelper.queryOne("eb_bgapplybill", "billstatus", new QFilter("billnumber", "=", "SB-2").toArray()).getString("billstatus"), printed);
        // The audit leaves the cube amounts as they were when the bills were saved.
        assertEquals("100 50", cell("E1", "A1") + " " + cell("E2", "A2"), printed);
    }

    /** The split scheme template is downloaded and filled (E0 releases to E1) and imported on a BGMD model; a scheme
     * naming an unknown org is refused. The decompose picker of an audited approval bill of E0 lists the scheme, and
     * picking it makes the split bill. */
    @Test
    void anImportedSchemeSplitsAnApprovalBill(@TempDir Path dir) throws Exception {
        Models.reset();
        // This page prefix is reused for the template download and for both uploads.
        String page = "form eb_splitscheme_import kd.epm.eb.formplugin.decomposescheme.SplitSchemeImport ";
        // Each entity line appends its own number, name and longnumber to this shared prefix.
        String entity = "save epm_entitymembertree model=@epm_model:M07,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,isleaf=true,level=2,";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The first script builds model M07 (reporttype 7) with the user, their permission, the
        // Entity dimension (root plus leaves E0 and E1) and business model BM1. It then downloads
        // the import template to t.xlsx.
        launcher.runFile(Files.write(dir.resolve("a.txt"), List.of("save bos_user id=10001L,number=me,name=Me", "save epm_model number=M07,shownumber=M07,name=M07,reporttype=7",
                "save epm_modelperm model=@epm_model:M07,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L",
                "save epm_dimension model=@epm_model:M07,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:M07,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                entity + "number=E0,name=Head,longnumber=Entity!E0", entity + "number=E1,name=East,longnumber=Entity!E1",
                "save eb_businessmodel model=@epm_model:M07,number=BM1,name=BM1", page + "click:btndwntemp download:" + dir.resolve("t.xlsx"))).toString());
        // S1 releases E0 to the existing member E1; S3 names EX, which is not a member, so its
        // import is expected to be refused.
        for (String[] scheme : new String[][] {{"S1", "E1"}, {"S3", "EX"}}) {
            // Each pass reopens the downloaded template, so S3's file does not carry over S1's
            // edits.
            try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(dir.resolve("t.xlsx")))) {
                XSSFSheet sheet = book.getSheet("Sheet1");
                // The first element of each array is the zero-based row index, and the rest are
                // written from column 0. For example, {"5", "step1", "Step1"} puts step1 in row 5,
                // column 0 and Step1 in row 5, column 1.
                String[][] cells = {{"3", scheme[0], "S", "M07", "", "1", "", "BM1"}, {"5", "step1", "Step1"}, {"7", "E0", "", scheme[1], "", "me", "", "false"}};
                for (String[] row : cells) {
                    for (int c = 1; c < row.length; c++) {
                        // getRow expects rows 3, 5 and 7 to already exist in the template.
                        sheet.getRow(Integer.parseInt(row[0])).createCell(c - 1).setCellValue(row[c]);
                    }
                }
                // removeRow clears a row without shifting the rows below it, so going from 12 down
                // to 9 removes the same four rows as going upward would.
                for (int r = 12; r >= 9; r--) {
                    sheet.removeRow(sheet.getRow(r));
                }
                // Each filled copy is saved under its scheme number, as S1.xlsx or S3.xlsx.
                book.write(Files.newOutputStream(dir.resolve(scheme[0] + ".xlsx")));
            }
        }
        // Uploads and confirms both files, then creates a report scheme and an audited (D)
        // approval bill for E0. It opens the list under bgm for M07, clicks btn_decompose, and
        // closes the picker with S1 selected.
        launcher.runFile(Files.write(dir.resolve("b.txt"), List.of(page + "upload:attachmentpanelap=" + dir.resolve("S1.xlsx") + " click:btnok",
                page + "upload:attachmentpanelap=" + dir.resolve("S3.xlsx") + " click:btnok",
                "save eb_rptscheme number=RS,name=Apply,model=@epm_model:M07,status=true,bizrange=@eb_businessmodel:BM1",
                "save eb_centralappbill billno=CA1,name=CA1,model=@epm_model:M07,reportscheme=@eb_rptscheme:RS,billstatus=D,centralapprptentity[0].centralentity=@epm_entitymembertree:E0",
                "form eb_cenappbilllist kd.epm.eb.formplugin.centralapproval.ApproveBillListNew app:bgm model=M07 select:entryentity=0 item:btn_decompose",
                "list eb_decomposescheme kd.bos.list.plugin.AbstractListPlugin", "on eb_cenappbilllist closed:eb_decomposescheme=selected:eb_decomposescheme:S1")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // S3 is refused with a message naming EX, and the pick of S1 produces exactly one split
        // bill.
        assertTrue(printed.contains("S3.xlsx : 不存在编码为EX的组织成员") && printed.contains("success: 预算分解成功生成 1 张分解单"), printed);
        // Counts how often S1 appears in the picker. split with limit -1 keeps trailing empty
        // pieces, so pieces minus one equals the number of matches: one match gives two pieces,
        // which gives 1.
        assertEquals(1, printed.split("list row: eb_decomposescheme\\{number=S1, name=S, model=epm_model\\{number=M07", -1).length - 1, printed);
    }

    /**
     * queryOne returns the first matching row, and billstatus is read as a string.
     */
    private static String status(String billNo) {
        return QueryServiceHelper.queryOne("eb_centralappbill", "billstatus", new QFilter("billno", "=", billNo).toArray()).getString("billstatus");
    }

    /** The cube's cell of the org and account at FY2024/V1/Budget/Money/M01/CNY/CurrentPeriod/EntityInput. */
    private static String cell(String org, String account) {
        // The model and dataset ids are looked up by number rather than fixed in the test.
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "M01").toArray()).getLong("id");
        Long datasetId = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("number", "=", "DS1").toArray()).getLong("id");
        // Every dimension is filtered to one member, so a match yields a single FMONEY cell.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        String[][] members = {{"Entity", org}, {"Account", account}, {"Year", "FY2024"}, {"Version", "V1"}, {"DataType", "Budget"},
            {"Metric", "Money"}, {"Period", "M01"}, {"Currency", "CNY"}, {"ChangeType", "CurrentPeriod"}, {"AuditTrail", "EntityInput"}};
        for (String[] member : members) {
            select.addFilter(member[0], member[1]);
        }
        // The OLAP get is dispatched as the eb app's OlapService, with a request built from the
        // model's cache context.
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        // One cell is returned as a plain number, for example 100.00 becomes "100". Any other
        // count returns the list's text (such as "[]"), so a failed comparison shows what came
        // back.
        return cells.size() == 1 ? new java.math.BigDecimal(String.valueOf(cells.get(0).getValue().getValue())).stripTrailingZeros().toPlainString() : cells.toString();
    }
}
