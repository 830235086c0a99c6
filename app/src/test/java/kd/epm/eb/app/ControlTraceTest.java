/*
 * Tests the trace page for control records, first checking who may open it and then tracing a
 * bill's occupation from a report row. The open helper opens the trace page for a given model in
 * its own Launcher and returns what it printed. The trace test extends BudgetControlTest's script
 * to write a budget of 100 and submit a bill. It goes through the execution analysis report to the
 * trace page, then reads that page's entries through the Launcher's open view. The plain helper
 * normalizes decimal values so they compare as text.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;

/** The control-record trace of a model is refused to a user without the view permission, unless the user manages the model. */
class ControlTraceTest {

    @Test
    void refusedUnlessTheUserManagesTheModel() throws Exception {
        Models.reset();
        // The user manages the model returned by Models.model; the bare epm_model OT is not
        // theirs.
        DynamicObject managed = Models.model("CT", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject other = Models.save("epm_model", "number", "OT", "name", "OT");
        String plugin = "kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin";

        // Each call opens the page with a fresh Launcher, so each log holds only its own open
        // attempt.
        String refused = open(plugin, other);
        String opened = open(plugin, managed);

        assertTrue(refused.contains("open cancelled: 您没有联查执行记录的查看权限！"), refused);
        assertFalse(opened.contains("open cancelled"), opened);
    }

    /** From the start: the occupation a bill of 40 booked under budget control is traced from the execution
     * analysis report: the linked query of the report's row opens the trace page on the row's member combination
     * (budget 100, occupation 40, balance 60), and clicking the combination lists the bill's control record (EX1, 40); the
     * admin's control record upgrade (the repair page's button) goes over the business model's control record table. */
    @Test
    void tracesTheControlRecordOfAReportRow(@TempDir Path dir) throws Exception {
        Models.reset();
        // Builds one click and one close per dimension, each selecting a single member. For Entity
        // the result is " click:panel_entity
        // closed:panel_entity=[{\"mid\":\"${@epm_entitymembertree:E1}\",\"scope\":\"10\",\"type\":\"1\"}]".
        StringBuilder picked = new StringBuilder();
        for (String[] dim : new String[][] {{"Entity", "entity", "E1"}, {"Account", "account", "A1"}, {"BudgetPeriod", "bperiod", "FY2024.M06"}, {"Version", "version", "V1"}, {"DataType", "datatype", "Budget"}, {"ChangeType", "changetype", "CurrentPeriod"}, {"Currency", "currency", "CNY"}, {"AuditTrail", "audittrial", "EntityInput"}, {"Metric", "metric", "Money"}}) {
            picked.append(" click:panel_").append(dim[0].toLowerCase()).append(" closed:panel_").append(dim[0].toLowerCase())
                    .append("=[{\"mid\":\"${@epm_").append(dim[1]).append("membertree:").append(dim[2]).append("}\",\"scope\":\"10\",\"type\":\"1\"}]");
        }
        // controlledModel returns a list that can be appended to; it sets up model M01, which the
        // following lines refer to.
        List<String> lines = BudgetControlTest.controlledModel();
        // The steps run in order: cube check, control upgrade task, a budget of 100 written to the
        // cube, and EX1 submitted to book its occupation. Then the analysis column and scheme S01
        // are created, the report is searched with the picked members, the linked query opens the
        // trace page, and the repair page's button fires its callback.
        lines.addAll(List.of("service OlapCheckService checkCube ${@epm_model:M01}L 0L",
                "task kd.epm.eb.business.ebupgrades.tasks.control.ControlUpgradesTask models=${@epm_model:M01}",
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\","
                        + "\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":[[100,\"E1\",\"A1\",\"FY2024.M06\",\"V1\","
                        + "\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}",
                "service BgControlService requestBudget er_expensebill ${@er_expensebill:EX1} submit",
                "save eb_execcolentity number=budget,name=Budget,coltype=A,order=1,isshow=true",
                "form eb_execanalysescheme kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeEditPlugin app:bgm param:model=${@epm_model:M01}L"
                        + " dataset=DS1 number=S01 name=Plan status=true item:btn_save item:btn_view",
                "form eb_execanalysereport kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin app:bgm" + picked
                        + " search select:entryentity1=0 item:btn_queryanalyse",
                "form eb_relexecuterecord kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin app:bgm select:entryentity1=0 row:entryentity1=0",
                "form eb_ruleaggregate kd.epm.eb.formplugin.utils.RuleAggregatePlugin click:btnupcontrolrecord callback:btnupcontrolrecord"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(Files.write(dir.resolve("trace.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // actOn with an empty action list returns the trace page's view, so its entries can be
        // read directly.
        FormView trace = launcher.actOn("eb_relexecuterecord", List.of());
        DynamicObjectCollection combinations = trace.getModel().getEntryEntity("entryentity1");
        assertEquals(1, combinations.size(), shown);
        // The balance is derived: budget 100 minus occupation 40 gives 60.
        assertEquals("E1 A1 FY2024.M06 100 40 60", combinations.get(0).getString("e_entity") + " " + combinations.get(0).getString("e_account") + " "
                + combinations.get(0).getString("e_budgetperiod") + " " + plain(combinations.get(0).get("e_budget")) + " "
                + plain(combinations.get(0).get("e_occupy")) + " " + plain(combinations.get(0).get("e_balance")), shown);
        DynamicObjectCollection records = trace.getModel().getEntryEntity("entryentity2");
        assertEquals(1, records.size(), shown);
        assertEquals("EX1 40", records.get(0).getString("f_biznumber") + " " + plain(records.get(0).get("f_occupy")), shown);
        long busModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter("number", "=", "AunnalBudget").toArray()).getLong("id");
        // Each column name p1 in addCRCols has to exist in the table named t_eb_cr followed by the
        // business model's id, for example t_eb_cr123 for id 123.
        assertTrue(BgControlConstant.addCRCols.stream().allMatch(col -> SqlBatchUtils.hasColumn("t_eb_cr" + busModel, col.p1)), shown);
        assertTrue(shown.contains("event: clientCallBack btnupcontrolrecord"), shown);
    }

    private static String plain(Object value) {
        // Going through the value's text and stripTrailingZeros makes 40.0000 compare as "40".
        return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
    }

    private static String open(String plugin, DynamicObject model) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The model's primary key is passed as the page parameter, and the page decides whether to
        // refuse the open.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_relexecuterecord", plugin, List.of("app:bgm",
                "param:model=" + model.getPkValue()));
        return out.toString(StandardCharsets.UTF_8);
    }
}
