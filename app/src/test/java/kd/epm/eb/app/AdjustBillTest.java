/*
 * JUnit tests that take budget adjust bills through save, submit, unsubmit, audit and unaudit,
 * then check the printed messages, the stored bill status and cells read back from the OLAP cube.
 * Most steps go through script lines run by a Launcher, whose output is captured in a byte stream.
 * Some tests build the model with Models and call operation plugins directly through
 * Launcher.runOperation. Each test calls Models.reset before building its own model. The helpers
 * member, submitValue and occupation read state back after the steps; submitValue is tied to bill
 * ADJ9 and occupation to entity E1 under the BudgetOccupation audit trail member.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** An adjust bill saved with 100 added to an org's account in FY2024 is audited from the bill list before it is
 * submitted (refused: only a submitted bill is audited), then submitted and audited (with ADJ4, not submitted, which is
 * refused while ADJ1 goes on), then audited again (refused): the
 * bill is audited and the adjustment is posted to the cube once. A bill cutting 150 from the cell's 100 is refused by the
 * list's check. A second bill cutting 20 from the cell is submitted:
 * a new adjust bill of the cell shows its budget (AuditTrail's total) less the cut's occupation; taken back, the
 * occupation is released. Through the open API (AdjustBillOperateService) the refused ADJ2 is deleted; ADJ3, taken back, is not audited. */
class AdjustBillTest {

    @Test
    void auditingASubmittedBillPostsItsAdjustment(@TempDir Path dir) throws Exception {
        Models.reset();
        // Reuses AdjustBillListTest's budget model script as a mutable list, so the lines appended
        // below run in the same script after the model, data set and members exist.
        List<String> lines = AdjustBillListTest.budgetModel();
        // the occupation of a submitted cut, under AuditTrail's total beside the input
        lines.add("save epm_audittrialmembertree model=@epm_model:M01,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:ATTotal,"
                + "number=BudgetOccupation,name=BudgetOccupation,longnumber=AuditTrail!ATTotal!BudgetOccupation,level=3,isleaf=true");
        // User 10001 is created and given a model permission entry. The perm_userperm line later
        // in this test grants rights to the same id.
        lines.add("save bos_user id=10001L,number=me,name=Me");
        lines.add("save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user");
        // Calls the cube check service with the model's id resolved from its reference, before any
        // bill touches the cube.
        lines.add("service OlapCheckService checkCube ${@epm_model:M01}L 0L");
        // ADJ1 adds 100 to E1/A1/Amount in FY2024 and is saved in status A. Its final value equals
        // the adjustment because no budget figure is given on the row.
        lines.add("save eb_adjustbill billno=ADJ1,billstatus=A,billtype=1,adjustreason=Up,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1,version=V1,currency=CNY,"
                + "datatype=Budget,changetype=CurrentPeriod,budgetperiods=FY2024,adjdetailentity[0].entity=E1,adjdetailentity[0].account=A1,"
                + "adjdetailentity[0].metric=Amount,adjdetailentity[0].budgetperiod=FY2024,adjdetailentity[0].adjustdata=100,"
                + "adjdetailentity[0].finaldata=100,adjdetailentity[0].ordersign=0:1");
        // ADJ4 copies the line just added with only the bill number changed. It is never
        // submitted, so it stays in A and any audit of it must be refused.
        lines.add(lines.get(lines.size() - 1).replace("ADJ1", "ADJ4"));
        // List command template that selects ADJ1 and ends in a space so an op can be appended.
        // The only ADJ1 in it is in the select part, so replace("ADJ1", ...) changes only the
        // selection.
        String list = "list eb_adjustbill kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin app:bgm filter:model.name=${@epm_model:M01}"
                + " filter:bizmodel.name=${@eb_businessmodel:BM1} select:ADJ1 ";
        // Audit before submit: the first of the two refusals for ADJ1 counted further down.
        lines.add(list + "op:audit=kd.epm.eb.opplugin.Adjust.BgmAuditOp");
        lines.add(list + "op:submit=kd.epm.eb.opplugin.Adjust.BgmSubmitOp");
        // Audits ADJ1 and ADJ4 together. ADJ4 fails validation while ADJ1, already submitted, is
        // still audited.
        lines.add(list.replace("ADJ1", "ADJ1;ADJ4") + "op:audit=kd.epm.eb.opplugin.Adjust.BgmAuditOp");
        // Audits ADJ1 once it is already audited, which gives the second refusal. The cube check
        // below shows it does not post the 100 a second time.
        lines.add(list + "op:audit=kd.epm.eb.opplugin.Adjust.BgmAuditOp");
        // ADJ3 template: a cut of 20 from a budget of 100, giving a final value of 80 (100 − 20).
        String cut = "save eb_adjustbill billno=ADJ3,billstatus=A,billtype=1,adjustreason=Cut,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1,version=V1,currency=CNY,"
                + "datatype=Budget,changetype=CurrentPeriod,budgetperiods=FY2024,adjdetailentity[0].entity=E1,adjdetailentity[0].account=A1,"
                + "adjdetailentity[0].metric=Amount,adjdetailentity[0].budgetperiod=FY2024,adjdetailentity[0].adjustdata=-20,"
                + "adjdetailentity[0].budgetdata=100,adjdetailentity[0].finaldata=80,adjdetailentity[0].ordersign=0:1";
        lines.add(cut);
        // a cut of 150 from the budget of 100: the list's check refuses its submit
        lines.add(cut.replace("ADJ3", "ADJ2").replace("=-20", "=-150").replace("=80", "=-50"));
        // Submitting ADJ2 is refused by the list's check with the message asserted below, so ADJ2
        // stays in A and the open API can later delete it.
        lines.add(list.replace("ADJ1", "ADJ2") + "op:submit=kd.epm.eb.opplugin.Adjust.BgmSubmitOp");
        // Opens a new adjust bill form on the E1/A1/Amount cell with a zero adjustment. Each run
        // prints the cell's budget as adjbudgetdata1, which the regex below collects.
        String cell = "form eb_adjustbill kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin app:bgm param:model=${@epm_model:M01}L"
                + " param:bizmodel=${@eb_businessmodel:BM1}L version=V1 currency=CNY budgetperiods=FY2024 entryentity[0].adjentity=E1"
                + " entryentity[0].adjaccount=A1 entryentity[0].adjmetric=Amount entryentity[0].adjadjustdata1=0";
        // First reading, before ADJ3 is submitted: the budget of 100 with no occupation.
        lines.add(cell);
        lines.add(list.replace("ADJ1", "ADJ3") + "op:submit=kd.epm.eb.opplugin.Adjust.BgmSubmitOp");
        // Second reading, while ADJ3 is submitted: 100 less the 20 it occupies, so 80.
        lines.add(cell);
        lines.add(list.replace("ADJ1", "ADJ3") + "op:unsubmit=kd.epm.eb.opplugin.Adjust.BgmUnSubmitOp");
        // Third reading, after ADJ3 is taken back: the occupation is released and the budget is
        // 100 again.
        lines.add(cell);
        // the open API: ADJ2 deleted, ADJ3 (taken back) not audited
        lines.add("save perm_userperm user=10001L,org=@epm_model:M01,entryentity[0].bizapp=bgm,entryentity[0].entitytype=bgm_adjustbill,"
                + "entryentity[0].permitem=4715e1f1000000ac");
        // ADJ2 is still in A after its refused submit, and the API deletes it. The assertion
        // checks that no ADJ2 row is left.
        lines.add("service AdjustBillOperateService deleteBill ADJ2");
        // ADJ3 was taken back to A, so the API's audit is refused with its not-submitted message.
        lines.add("service AdjustBillOperateService auditBill ADJ3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Writes the lines to a file in the temporary directory and runs it. Files.write returns
        // the path, whose string is passed to runFile. The PrintStream autoflushes, so everything
        // printed is in out once runFile returns.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("adjust.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // refused twice: before the submit, and once audited
        assertEquals(2, printed.split("ADJ1：单据不是已提交状态，不能审核。", -1).length - 1, printed);
        // ADJ2's refusal names the dimension combination E1|A1|Amount, whose adjusted budget would
        // fall below 0.
        assertTrue(printed.contains("单据ADJ2：维度组合“E1|A1|Amount”调整后预算数小于0"), printed);
        // One condition covers both parts of the open API's step: the audit refusal text is
        // printed and ADJ2 can no longer be found.
        assertTrue(printed.contains("单据非提交状态，不能审核") && QueryServiceHelper.queryOne("eb_adjustbill", "id", new QFilter("billno", "=", "ADJ2").toArray()) == null, printed);
        // After one submit and one accepted audit, ADJ1 is in status E.
        assertEquals("E", QueryServiceHelper.queryOne("eb_adjustbill", "billstatus", new QFilter("billno", "=", "ADJ1").toArray()).getString("billstatus"), printed);
        // ADJ4's refusal in the batch audit carries a "validation error:" prefix, and ADJ4 is
        // still in A.
        assertTrue(printed.contains("validation error: ADJ4：单据不是已提交状态，不能审核。") && QueryServiceHelper.queryOne("eb_adjustbill", "billstatus",
                new QFilter("billno", "=", "ADJ4").toArray()).getString("billstatus").equals("A"), printed);
        // The model and DS1 ids are looked up by number to build the OLAP request against DS1.
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "M01").toArray()).getLong("id");
        Long datasetId = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("number", "=", "DS1").toArray()).getLong("id");
        // Reads FMONEY at E1/A1 under the EntityInput audit trail member, where the audited
        // adjustment is posted.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        select.addFilter("AuditTrail", "EntityInput");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        // Exactly one cell holding 100 means ADJ1 was posted once. A second posting, or an audited
        // ADJ4 on the same cell, would give 200.
        assertEquals(1, cells.size(), printed);
        // Compares with compareTo so that a value such as 100.00 still counts as equal to 100.
        // String.valueOf lets BigDecimal parse whatever numeric type the cell returns.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(cells.get(0).getValue().getValue()))), printed);
        // the cell's budget on a new adjust bill: before the cut is submitted, while it is, once it is taken back
        java.util.regex.Matcher shown = java.util.regex.Pattern.compile("adjbudgetdata1=(\\d+)").matcher(printed);
        List<String> budgets = new java.util.ArrayList<>();
        while (shown.find()) {
            budgets.add(shown.group(1));
        }
        // The three readings in print order: before the submit, during it, and after it is taken
        // back.
        assertEquals(List.of("100", "80", "100"), budgets, printed);
    }

    /** Submitting an adjust bill of an expense budget model books its cut as budget occupation in the cube; taking the
     * submit back releases it. Submitted again and audited, the cut is posted and its occupation released; unaudited (the
     * expense model's unaudit, which reads the bill's year and its rows' periods), the bill is back in A and the cut
     * occupies again. Through the open API on the model's cube, for E2: 50 added and audited, a cut of 15 audited, a cut of 5
 * reads back the budget left (35) and goes, a cut of 80 is refused. */
    @Test
    void submitOccupiesTheCutAndUnsubmitReleasesIt(@TempDir Path dir) throws Exception {
        // Builds model AM from dimension-to-member arrays. Entity has two members, E1 and E2.
        Models.reset();
        DynamicObject model = Models.model("AM", "4", new String[][] {{"Year", "FY2024"}, {"Version", "V1"}, {"Currency", "CNY"},
            {"Scenario", "NoScenario"}, {"Process", "IRpt"}, {"ChangeType", "CurrentPeriod"}, {"InternalCompany", "ICNone"},
            {"DataType", "Budget"}, {"AuditTrail", "ATTotal"}, {"Period", "M01"}, {"Entity", "E1", "E2"}, {"Account", "A1"}});
        // Saves ADJ9 in status A with its header members looked up by number through member.
        DynamicObject bill = Models.save("eb_adjustbill", "billno", "ADJ9", "billstatus", "A", "model", model, "year", member("year", "FY2024"),
                "version", member("version", "V1"), "currency", member("currency", "CNY"),
                "datatype", member("datatype", "Budget"), "changetype", member("changetype", "CurrentPeriod"));
        // Adds one row cutting 30 from E1/A1 in M01 with a zero budget. The row is added before
        // the SaveServiceHelper save below, which writes it with the bill.
        bill.getDynamicObjectCollection("adjdetailentity").add(Models.row("adjdetailentity", "period", member("period", "M01"),
                "entity", member("entity", "E1"), "account", member("account", "A1"), "adjustdata", new BigDecimal("-30"),
                "budgetdata", BigDecimal.ZERO, "finaldata", new BigDecimal("-30"), "ordersign", "0:1"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Shared prefix for AuditTrail children under ATTotal. Both EntityInput and
        // BudgetOccupation are created before any operation, and occupation reads
        // BudgetOccupation.
        String trail = "save epm_audittrailmembertree model=@epm_model:AM,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrailmembertree:ATTotal,level=3,dseq=3,disable=false,enable=true,";
        launcher.runFile(Files.write(dir.resolve("trail.txt"), List.of(trail + "number=EntityInput", trail + "number=BudgetOccupation")).toString());

        // Submit, then snapshot the E1 occupation and the row's submitvalue. The expected result
        // is −30 for both.
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.SubmitOp", "submit", "eb_adjustbill", List.of("billno=ADJ9"));
        String submitted = occupation(model) + " " + submitValue();
        // After the unsubmit, the occupation is expected back at 0.
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.UnSubmitOp", "unsubmit", "eb_adjustbill", List.of("billno=ADJ9"));
        String released = occupation(model);
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.SubmitOp", "submit", "eb_adjustbill", List.of("billno=ADJ9"));
        // Submit again and audit. Audit posts the cut and releases its occupation, so the snapshot
        // is 0 again.
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.AuditOp", "audit", "eb_adjustbill", List.of("billno=ADJ9"));
        String audited = occupation(model);
        // Unaudit. The checks below expect the bill back in A and the −30 occupation booked again.
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.UnAuditOp", "unaudit", "eb_adjustbill", List.of("billno=ADJ9"));

        assertEquals("-30 -30", submitted);
        assertEquals("0", released);
        assertEquals("0", audited);
        assertEquals("-30 A", occupation(model) + " " + QueryServiceHelper.queryOne("eb_adjustbill", "billstatus",
                new QFilter("billno", "=", "ADJ9").toArray()).getString("billstatus"));

        // EB1 adds 50 at E2/A1 in M01. Later bills replace only the number and the adjustment,
        // because "=50" occurs once.
        String eb = "save eb_adjustbill billno=EB1,billstatus=A,billtype=1,model=@epm_model:AM,year=FY2024,version=V1,currency=CNY,datatype=Budget,"
                + "changetype=CurrentPeriod,adjdetailentity[0].period=M01,adjdetailentity[0].entity=E2,adjdetailentity[0].account=A1,adjdetailentity[0].adjustdata=50";
        String api = "service AdjustBillOperateService ";
        // In order: check the cube, grant two permission items, submit and audit EB1 (budget 50),
        // then EB2 (−15, leaving 35). EB3 (−5) is submitted and reads back 35. EB4 (−80) would
        // leave 35 − 80 = −45 and is refused.
        launcher.runFile(Files.write(dir.resolve("api.txt"), List.of("service OlapCheckService checkCube ${@epm_model:AM}L 0L",
                "save perm_userperm user=10001L,org=@epm_model:AM,entryentity[0].bizapp=eb,entryentity[0].entitytype=eb_adjustbill,entryentity[0].permitem=804f6478000000ac"
                + ",entryentity[1].bizapp=eb,entryentity[1].entitytype=eb_adjustbill,entryentity[1].permitem=47160c2b000000ac",
                eb, api + "submitBill EB1", api + "auditBill EB1", eb.replace("EB1", "EB2").replace("=50", "=-15"), api + "submitBill EB2", api + "auditBill EB2",
                eb.replace("EB1", "EB3").replace("=50", "=-5"), api + "submitBill EB3", eb.replace("EB1", "EB4").replace("=50", "=-80"), api + "submitBill EB4")).toString());
        // Loads EB3 with only its status and the rows' budgetdata.
        DynamicObject eb3 = BusinessDataServiceHelper.loadSingle("eb_adjustbill", "billstatus,adjdetailentity.budgetdata", new QFilter("billno", "=", "EB3").toArray());
        // EB3 is submitted (B) and its row shows the 35 left. The printed output is the failure
        // message.
        assertEquals("B 35", eb3.getString("billstatus") + " " + eb3.getDynamicObjectCollection("adjdetailentity").get(0).getBigDecimal("budgetdata").stripTrailingZeros().toPlainString(), out.toString(StandardCharsets.UTF_8));
        // EB4's refusal says the adjusted value of the entry on row 1 is below 0.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("第1行分录的调整后数小于0"), out.toString(StandardCharsets.UTF_8));
    }

    /** A cut of 10 from each of two rows in two data sets (E1/A1 in DS1, budget 100; E2/B1 in DS2, budget 50),
     * submitted through the open API (AdjustBillOperateService): each row reads back its own data set's budget. */
    @Test
    void aBillOverTwoDataSetsReadsEachRowsBudget(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = AdjustBillListTest.budgetModel();
        // Copies the first data set line under the number DS2. orElseThrow fails the test if the
        // base model has no data set line.
        lines.add(lines.stream().filter(l -> l.startsWith("save eb_dataset")).findFirst().orElseThrow().replace("DS1", "DS2"));
        lines.add("save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,"
                + "number=E2,name=E2,longnumber=Entity!E2,level=2,isleaf=true");
        // B1 is bound to DS2, so a row on B1 must read DS2's budget.
        lines.add("save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,"
                + "number=B1,name=B1,longnumber=Account!B1,level=2,isleaf=true,dataset=@eb_dataset:DS2");
        lines.add("save epm_audittrialmembertree model=@epm_model:M01,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:ATTotal,"
                + "number=BudgetOccupation,name=BudgetOccupation,longnumber=AuditTrail!ATTotal!BudgetOccupation,level=3,isleaf=true");
        lines.add("save bos_user id=10001L,number=me,name=Me");
        lines.add("save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user");
        lines.add("service OlapCheckService checkCube ${@epm_model:M01}L 0L");
        // Writes 100 into DS1 at E1/A1 for FY2024 under EntityInput through the ShrekService save
        // call.
        String shrek = "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\","
                + "\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],"
                + "\"data\":[[100,\"E1\",\"A1\",\"FY2024\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Amount\"]]}";
        lines.add(shrek);
        // The same write for DS2: 50 at E2/B1. Each replaced text occurs once in the JSON.
        lines.add(shrek.replace("DS1", "DS2").replace("100", "50").replace("E1", "E2").replace("A1", "B1"));
        lines.add("save perm_userperm user=10001L,org=@epm_model:M01,entryentity[0].bizapp=bgm,entryentity[0].entitytype=bgm_adjustbill,"
                + "entryentity[0].permitem=804f6478000000ac");
        // Row template cutting 10 from E1/A1. The second row is made from it by renaming the
        // index, the members and the ordersign (0:1 becomes 1:1).
        String row = "adjdetailentity[0].entity=E1,adjdetailentity[0].account=A1,adjdetailentity[0].metric=Amount,"
                + "adjdetailentity[0].budgetperiod=FY2024,adjdetailentity[0].adjustdata=-10,adjdetailentity[0].ordersign=0:1";
        lines.add("save eb_adjustbill billno=ADJ5,billstatus=A,billtype=1,adjustreason=Cut,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1,version=V1,"
                + "currency=CNY,datatype=Budget,changetype=CurrentPeriod,budgetperiods=FY2024," + row + ","
                + row.replace("[0]", "[1]").replace("E1", "E2").replace("A1", "B1").replace("=0:1", "=1:1"));
        // Only a submit through the open API. Its budget read fills each row's budgetdata, which
        // is checked below.
        lines.add("service AdjustBillOperateService submitBill ADJ5");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("twosets.txt"), lines).toString());

        DynamicObject bill = BusinessDataServiceHelper.loadSingle("eb_adjustbill", "billstatus,adjdetailentity.budgetdata", new QFilter("billno", "=", "ADJ5").toArray());
        StringBuilder read = new StringBuilder(bill.getString("billstatus"));
        // Appends each row's budget in collection order, so the expected text assumes the E1 row
        // comes before the E2 row.
        for (DynamicObject detail : bill.getDynamicObjectCollection("adjdetailentity")) {
            read.append(" ").append(detail.getBigDecimal("budgetdata").stripTrailingZeros().toPlainString());
        }
        // B plus 100 from DS1 and 50 from DS2. A read of the wrong data set would show 100 on both
        // rows, or 50 on both.
        assertEquals("B 100 50", read.toString(), out.toString(StandardCharsets.UTF_8));
    }

    /** Two submitted bills, adding 100 to E1/A1 and 50 to E2/A1, audited together from the list: both are posted. */
    @Test
    void auditingTwoBillsTogetherPostsBoth(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = AdjustBillListTest.budgetModel();
        lines.add("save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,"
                + "number=E2,name=E2,longnumber=Entity!E2,level=2,isleaf=true");
        lines.add("save bos_user id=10001L,number=me,name=Me");
        lines.add("save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user");
        lines.add("service OlapCheckService checkCube ${@epm_model:M01}L 0L");
        lines.add("save eb_adjustbill billno=ADJ1,billstatus=A,billtype=1,adjustreason=Up,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1,version=V1,currency=CNY,"
                + "datatype=Budget,changetype=CurrentPeriod,budgetperiods=FY2024,adjdetailentity[0].entity=E1,adjdetailentity[0].account=A1,"
                + "adjdetailentity[0].metric=Amount,adjdetailentity[0].budgetperiod=FY2024,adjdetailentity[0].adjustdata=100,"
                + "adjdetailentity[0].finaldata=100,adjdetailentity[0].ordersign=0:1");
        // ADJ4 copies ADJ1 with E2 in place of E1 and 50 in place of 100. The 100 is replaced in
        // both adjustdata and finaldata.
        lines.add(lines.get(lines.size() - 1).replace("ADJ1", "ADJ4").replace("=E1", "=E2").replace("=100", "=50"));
        String list = "list eb_adjustbill kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin app:bgm filter:model.name=${@epm_model:M01}"
                + " filter:bizmodel.name=${@eb_businessmodel:BM1} select:ADJ1;ADJ4 ";
        // Both bills are selected in one list action for the submit and then for the audit.
        lines.add(list + "op:submit=kd.epm.eb.opplugin.Adjust.BgmSubmitOp");
        lines.add(list + "op:audit=kd.epm.eb.opplugin.Adjust.BgmAuditOp");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("batch.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        for (String billNo : new String[] {"ADJ1", "ADJ4"}) {
            // Both bills must reach E from the single batch audit.
            assertEquals("E", QueryServiceHelper.queryOne("eb_adjustbill", "billstatus", new QFilter("billno", "=", billNo).toArray()).getString("billstatus"), printed);
        }
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "M01").toArray()).getLong("id");
        Long datasetId = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("number", "=", "DS1").toArray()).getLong("id");
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        // Filters both entities, so two cells are expected: E1 with ADJ1's 100 and E2 with ADJ4's
        // 50.
        select.addFilter("Entity", "E1", "E2");
        select.addFilter("Account", "A1");
        select.addFilter("AuditTrail", "EntityInput");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        assertEquals(2, cells.size(), printed);
    }

    /** An expense budget bill cutting 30 from E1 beside a row of E2 left at 0, submitted, audited and unaudited: the
     * unaudit goes through (the bill back in A, the cut occupying again). */
    @Test
    void unauditingABillWithAZeroRowGoesThrough(@TempDir Path dir) throws Exception {
        Models.reset();
        DynamicObject model = Models.model("AM", "4", new String[][] {{"Year", "FY2024"}, {"Version", "V1"}, {"Currency", "CNY"},
            {"Scenario", "NoScenario"}, {"Process", "IRpt"}, {"ChangeType", "CurrentPeriod"}, {"InternalCompany", "ICNone"},
            {"DataType", "Budget"}, {"AuditTrail", "ATTotal"}, {"Period", "M01"}, {"Entity", "E1", "E2"}, {"Account", "A1"}});
        DynamicObject bill = Models.save("eb_adjustbill", "billno", "ADJ9", "billstatus", "A", "model", model, "year", member("year", "FY2024"),
                "version", member("version", "V1"), "currency", member("currency", "CNY"),
                "datatype", member("datatype", "Budget"), "changetype", member("changetype", "CurrentPeriod"));
        // Two rows: E1 cut by 30 and E2 left at 0. Each entry holds the entity, the amount (also
        // used as the final value) and the ordersign.
        for (String[] row : new String[][] {{"E1", "-30", "0:1"}, {"E2", "0", "1:1"}}) {
            bill.getDynamicObjectCollection("adjdetailentity").add(Models.row("adjdetailentity", "period", member("period", "M01"),
                    "entity", member("entity", row[0]), "account", member("account", "A1"), "adjustdata", new BigDecimal(row[1]),
                    "budgetdata", BigDecimal.ZERO, "finaldata", new BigDecimal(row[1]), "ordersign", row[2]));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        String trail = "save epm_audittrailmembertree model=@epm_model:AM,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrailmembertree:ATTotal,level=3,dseq=3,disable=false,enable=true,";
        launcher.runFile(Files.write(dir.resolve("trail.txt"), List.of(trail + "number=EntityInput", trail + "number=BudgetOccupation")).toString());

        launcher.runOperation("kd.epm.eb.opplugin.Adjust.SubmitOp", "submit", "eb_adjustbill", List.of("billno=ADJ9"));
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.AuditOp", "audit", "eb_adjustbill", List.of("billno=ADJ9"));
        // Status is read between audit and unaudit and is expected to be E.
        String audited = QueryServiceHelper.queryOne("eb_adjustbill", "billstatus", new QFilter("billno", "=", "ADJ9").toArray()).getString("billstatus");
        launcher.runOperation("kd.epm.eb.opplugin.Adjust.UnAuditOp", "unaudit", "eb_adjustbill", List.of("billno=ADJ9"));

        // Expects E after the audit, and −30 occupation on E1 with the bill back in A after the
        // unaudit. The zero E2 row must not block the unaudit.
        assertEquals("E -30 A", audited + " " + occupation(model) + " " + QueryServiceHelper.queryOne("eb_adjustbill", "billstatus",
                new QFilter("billno", "=", "ADJ9").toArray()).getString("billstatus"), out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Filters only by number across the whole member tree of the dimension. It relies on the reset
     * leaving one model, and returns whatever loadSingle returns when no member matches.
     */
    private static DynamicObject member(String dimension, String number) {
        return BusinessDataServiceHelper.loadSingle("epm_" + dimension + "membertree", "id,number", new QFilter("number", "=", number).toArray());
    }

    /**
     * Returns the first detail row's submitvalue of ADJ9 as a plain string without trailing zeros,
     * for example −30.00 as −30.
     */
    private static String submitValue() {
        return BusinessDataServiceHelper.loadSingle("eb_adjustbill", "adjdetailentity.submitvalue", new QFilter("billno", "=", "ADJ9").toArray())
                .getDynamicObjectCollection("adjdetailentity").get(0).getBigDecimal("submitvalue").stripTrailingZeros().toPlainString();
    }

    /**
     * Reads FMONEY under the BudgetOccupation audit trail member for E1 across the model, with no
     * data set id. It returns "none" when no cell exists, and otherwise the first cell's value
     * with trailing zeros stripped.
     */
    private static String occupation(DynamicObject model) {
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("AuditTrail", "BudgetOccupation");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        return cells.isEmpty() ? "none" : new BigDecimal(String.valueOf(cells.get(0).getValue().getValue())).stripTrailingZeros().toPlainString();
    }

    /** Through the open API, a user who may submit adjust bills but not audit them submits one and audits it: the audit
     * is refused and the bill stays submitted. */
    @Test
    void theOpenApisAuditNeedsTheAuditRight(@TempDir Path dir) throws Exception {
        Models.reset();
        Models.model("AM", "4", new String[][] {{"Year", "FY2024"}, {"Version", "V1"}, {"Currency", "CNY"},
            {"Scenario", "NoScenario"}, {"Process", "IRpt"}, {"ChangeType", "CurrentPeriod"}, {"InternalCompany", "ICNone"},
            {"DataType", "Budget"}, {"AuditTrail", "ATTotal"}, {"Period", "M01"}, {"Entity", "E1", "E2"}, {"Account", "A1"}});
        String trail = "save epm_audittrailmembertree model=@epm_model:AM,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrailmembertree:ATTotal,level=3,dseq=3,disable=false,enable=true,";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One script creates the audit trail members, checks the cube, grants a single permission
        // item, saves EB1 adding 50 at E2, submits it and then calls the API's audit.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("api.txt"), List.of(
                trail + "number=EntityInput", trail + "number=BudgetOccupation", "service OlapCheckService checkCube ${@epm_model:AM}L 0L",
                "save perm_userperm user=10001L,org=@epm_model:AM,entryentity[0].bizapp=eb,entryentity[0].entitytype=eb_adjustbill,entryentity[0].permitem=804f6478000000ac",
                "save eb_adjustbill billno=EB1,billstatus=A,billtype=1,model=@epm_model:AM,year=FY2024,version=V1,currency=CNY,datatype=Budget,"
                + "changetype=CurrentPeriod,adjdetailentity[0].period=M01,adjdetailentity[0].entity=E2,adjdetailentity[0].account=A1,adjdetailentity[0].adjustdata=50",
                "service AdjustBillOperateService submitBill EB1", "service AdjustBillOperateService auditBill EB1")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The audit refusal says the current user has no permission for the operation.
        assertTrue(printed.contains("当前用户没有操作的权限"), printed);
        // The refused audit leaves EB1 in B.
        assertEquals("B", QueryServiceHelper.queryOne("eb_adjustbill", "billstatus", new QFilter("billno", "=", "EB1").toArray()).getString("billstatus"), printed);
    }
}
