/*
 * Builds a model from command lines, posts values through ShrekService and drives the rule forms
 * to check that released rules show in a report query and, once their case runs, are written to
 * the cube. The first test's single command file saves, in order, the model, dimensions, data set
 * and accounts, then the rule editor's rows, the release, the report query, the case run and a
 * data page query. Afterwards the test reads the case log, the eb_datadelete view's entry rows and
 * the report's cached spread sheet. The second test continues a saved case log and checks the
 * case's updatestatus and the dispatched job.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** With A1=40 and A2=2 posted on E1, the rules A3 = A1 + A2 and A4 = A1 * 2 are released "and executed": the
 * release makes a case of them and opens the case list on it; running the case dispatches the job, the case's log
 * ends executed, and the user's query of E1's cells afterwards finds A3 = 42 and A4 = 80 written. The report query of E1's
 * accounts, run before the case, shows them already: the report computes the released rules on read (the cube's MDX engine). */
class RuleCaseTest {

    private static String member(String number, String name) {
        return "{\"typeString\":\"member\",\"numberString\":\"" + number + "\",\"valueString\":\"" + name
                + "\",\"mainMemberIdString\":\"${@epm_accountmembertree:" + number + "}\"}";
    }

    /**
     * A literal piece of a formula, such as an operator or a constant suffix like *2.
     */
    private static String text(String value) {
        return "{\"typeString\":\"text\",\"valueString\":\"" + value + "\"}";
    }

    /**
     * One row of the editor's save pojo: a disabled rule on the Account dimension, limited to
     * entity E1 and metric Money, whose formula pieces are joined in order. For example,
     * rule("900001", "Total", A3, "=", A1, "+", A2) shows as Total=Sales+Cost, since members show
     * by name.
     */
    private static String rule(String id, String name, String... formula) {
        return "{\"idString\":\"" + id + "\",\"nameString\":\"" + name + "\",\"enableBoolean\":false,\"readOnlyBoolean\":false,"
                + "\"executerangeString\":\"ALL\",\"businessModelIdLongString\":\"${@eb_businessmodel:B1}\",\"dimensionNumberString\":\"Account\","
                + "\"modelIdLongString\":\"${@epm_model:M01}\",\"ruleRangePojoList\":["
                + "{\"idString\":\"${@epm_dimension:Entity}\",\"numberString\":\"Entity\",\"ruleRangMemberPojoList\":"
                + "[{\"idString\":\"${@epm_entitymembertree:E1}\",\"numberString\":\"E1\",\"scopeString\":\"10\"}]},"
                + "{\"idString\":\"${@epm_dimension:Metric}\",\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":"
                + "[{\"idString\":\"${@epm_metricmembertree:Money}\",\"numberString\":\"Money\",\"scopeString\":\"10\"}]}],"
                + "\"formulaPojoList\":[" + String.join(",", formula) + "]}";
    }

    @Test
    void theCaseOfReleasedRulesWritesTheirCells(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = new ArrayList<>(List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1"));
        // Account has no leaf here; its four accounts are saved after the data set, which they
        // name.
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
                {"Metric", "epm_metricmembertree", "Money"}};
        for (int i = 0; i < dims.length; i++) {
            String[] d = dims[i];
            lines.add("save epm_dimension model=@epm_model:M01,number=" + d[0] + ",name=" + d[0] + ",shortnumber=" + d[0] + ",membermodel=" + d[1]
                    + ",dseq=" + i + ",issysdimension=true,status=C,enable=1");
            lines.add("save " + d[1] + " model=@epm_model:M01,dimension=@epm_dimension:" + d[0] + ",number=" + d[0] + ",name=" + d[0] + ",longnumber=" + d[0] + ",level=1");
            // Only dimensions given a third element get a leaf.
            if (d.length > 2) {
                lines.add("save " + d[1] + " model=@epm_model:M01,dimension=@epm_dimension:" + d[0] + ",parent=@" + d[1] + ":" + d[0] + ",number=" + d[2]
                        + ",name=" + d[2] + ",longnumber=" + d[0] + "!" + d[2] + ",level=2,isleaf=true,datatype=1");
            }
        }
        // The catalog is saved before the data set, whose catalog=DC names it.
        lines.add("save eb_datasetcatalog model=@epm_model:M01,number=DC,name=DataSets,parent=0L,longname=DataSets");
        // The data set's entries list Entity, BudgetPeriod and Metric. Account is not among them;
        // its accounts name D1 instead.
        lines.add("save eb_dataset model=@epm_model:M01,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,catalog=DC,entryentity[0].datasetdim=@epm_dimension:Entity,"
                + "entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,entryentity[2].datasetdim=@epm_dimension:Metric");
        String[][] accounts = {{"A1", "Sales"}, {"A2", "Cost"}, {"A3", "Total"}, {"A4", "Double"}};
        for (int i = 0; i < accounts.length; i++) {
            // dseq runs from 1 to 4 for A1 to A4.
            lines.add("save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=" + accounts[i][0]
                    + ",name=" + accounts[i][1] + ",longnumber=Account!" + accounts[i][0] + ",level=2,dseq=" + (i + 1) + ",isleaf=true,dataset=@eb_dataset:D1");
        }
        // Posts A1=40 and A2=2 on E1 for FY2024 and Money, then defines and releases the rules. A3
        // and A4 get no posted value, so any value they show comes from the rules.
        lines.addAll(List.of(
                "save bos_coderule number=R,bizobject=epm_rule_auto_increment,prefix=0,serial=0L",
                "service ShrekService save '{\"modelNumber\":\"M01\",\"busModelNumber\":\"B1\",\"datasetNumber\":\"D1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Metric\"],"
                        + "\"data\":[[40,\"E1\",\"A1\",\"FY2024\",\"Money\"],[2,\"E1\",\"A2\",\"FY2024\",\"Money\"]]}'",
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01} item:bar_add",
                "form eb_rulemanage5 kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3 custom:examineformultext.saveModelPojo={\"ruleManageRowPojoList\":["
                        + rule("900001", "Total", member("A3", "Total"), text("="), member("A1", "Sales"), text("+"), member("A2", "Cost")) + ","
                        + rule("900002", "Double", member("A4", "Double"), text("="), member("A1", "Sales"), text("*2")) + "]}",
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01}"
                        + " select:billlistap=Account:A3:1;Account:A4:2 item:btn_release",
                "form eb_rule_release kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin item:btn_release",
                "form eb_rule_release_alert kd.epm.eb.formplugin.rulemanage.RuleReleaseAlertPlugin click:btn_release_and_execute",
                // the report query of E1's accounts in FY2024 (Money on the page): the released rules computed on read, before the case has run
                "form eb_reportqueryprocess kd.epm.eb.formplugin.report.query.ReportQueryProcess param:modelid=${@epm_model:M01} tab:tabap=tab_dimset"
                        + " node:treeviewap=${@eb_dataset:D1}",
                "form eb_rptquerydesigner kd.epm.eb.formplugin.report.designer.ReportQueryDesigner"
                        + " closed:ebf7_entity_row=[{\"mid\":\"${@epm_entitymembertree:E1}\",\"scope\":10,\"number\":\"E1\",\"name\":\"E1\",\"pid\":\"0\",\"type\":\"1\"}]"
                        + " closed:ebf7_account_row=[" + String.join(",", List.of("A1", "A2", "A3", "A4").stream().map(a -> "{\"memberid\":\"${@epm_accountmembertree:" + a
                                + "}\",\"scope\":10,\"number\":\"" + a + "\",\"name\":\"" + a + "\",\"pid\":\"0\"}").toList()) + "]"
                        + " closed:ebf7_budgetperiod_col=[{\"memberid\":\"${@epm_bperiodmembertree:FY2024}\",\"scope\":10,\"number\":\"FY2024\",\"name\":\"FY2024\",\"pid\":\"0\"}]"
                        + " ebf7_metric_page=Money click:btn_ok",
                "list eb_ruleexeccase kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin item:bar_exec",
                "form eb_datadelete kd.epm.eb.formplugin.datadelete.DataDeletePlugin param:MODELID=${@epm_model:M01}L dataset=D1"
                        + " row:dimensions=0 closed:selectmembers=[{\"number\":\"E1\",\"name\":\"E1\",\"scope\":\"10\"}]"
                        + " row:dimensions=1 closed:selectmembers=[" + String.join(",", List.of("A1", "A2", "A3", "A4").stream()
                                .map(a -> "{\"number\":\"" + a + "\",\"name\":\"" + a + "\",\"scope\":\"10\"}").toList()) + "]"
                        + " row:dimensions=2 closed:selectmembers=[{\"number\":\"FY2024\",\"name\":\"FY2024\",\"scope\":\"10\"}]"
                        + " row:dimensions=3 closed:selectmembers=[{\"number\":\"Money\",\"name\":\"Money\",\"scope\":\"10\"}] item:btnquerydata"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        // Every command runs in this one call, so the asserts below see the end state.
        launcher.runFile(Files.write(dir.resolve("rules.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The printout shows each formula with member names: A3=A1+A2 as Total=Sales+Cost and
        // A4=A1*2 as Double=Sales*2.
        assertTrue(printed.contains("rule_formulashow=Total=Sales+Cost") && printed.contains("rule_formulashow=Double=Sales*2"), printed);
        // Printed once the job that the case list's bar_exec dispatched has run.
        assertTrue(printed.contains("job done: kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask"), printed);
        // No filter is given: the run leaves one case log to read, and its message becomes the
        // failure text if the status is not 1.
        DynamicObject log = QueryServiceHelper.queryOne("eb_ruleexeccaselog", "status,message", null);
        assertEquals("1", log.getString("status"), log.getString("message"));

        // the user's query of E1's cells on the data page
        FormView query = launcher.actOn("eb_datadelete", List.of());
        Map<String, String> cells = new TreeMap<>();
        for (DynamicObject row : query.getModel().getEntryEntity("entryentity")) {
            cells.put(row.getString("account"), String.valueOf(row.get("value")));
        }
        // Trace: A3 = 40 + 2 = 42 and A4 = 40 * 2 = 80. The account field reads name then number,
        // as in Total A3. Map equality ignores the TreeMap's order.
        assertEquals(Map.of("Sales A1", "40", "Cost A2", "2", "Total A3", "42", "Double A4", "80"), cells, query.getShown().toString());

        // the report shows each account's row with its value in FY2024's column
        FormView report = launcher.actOn("eb_reportqueryprocess", List.of());
        // The report's spread is kept serialized in the page cache under the spread manager key;
        // reading it back gives the sheet the report filled.
        ISheet sheet = ((IEbSpreadManager) EbSpreadManagerSerializerUtil.read(report.getPageCache().get(AbstractSpreadPlugin.SPREAD_MANANGER_CACHE_KEY)))
                .getEbook().getSheet(0);
        Map<String, String> shown = new TreeMap<>();
        // Rows 1 to 4 hold the four accounts, with the name in column 1 and the FY2024 value in
        // column 2.
        for (int r = 1; r <= 4; r++) {
            shown.put(String.valueOf(sheet.getECell(r, 1).getValue()), String.valueOf(sheet.getECell(r, 2).getValue()));
        }
        // The same values as on the data page, read from the report that ran before the case.
        assertEquals(Map.of("Sales", "40", "Cost", "2", "Total", "42", "Double", "80"), shown, printed);
    }

    /** A log whose case awaits its update is continued: the user answers Yes to the update, and the case is updated
     * and run again, its job dispatched. */
    @Test
    void continuingALogOfACaseAwaitingUpdateRunsItOnYes(@TempDir Path dir) throws Exception {
        Models.reset();
        // The case starts with updatestatus C and the log with status 2. The log names its case by
        // number and name, RC1-Case, and its model as a long id.
        Path commands = Files.writeString(dir.resolve("continue.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1",
                "save eb_ruleexeccase number=RC1,name=Case,model=@epm_model:M01,bizmodel=@eb_businessmodel:B1,type=2,updatestatus=C",
                "save eb_ruleexeccaselog id=801L,case=RC1-Case,model=${@epm_model:M01}L,status=2",
                "list eb_ruleexeccaselog kd.epm.eb.formplugin.ruleexec.ReportRuleCaseExecPlugin param:modelId=${@epm_model:M01}L"
                        + " select:billlistap=801 item:btn_continue confirm:barExec=Yes"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The continued case dispatches ReportExecRuleTask, not the JobExecRuleTask of the first
        // test.
        assertTrue(printed.contains("job dispatched: kd.epm.eb.formplugin.ruleexec.task.ReportExecRuleTask"), printed);
        // The case's updatestatus moves from C to E once the Yes answer updates it.
        assertEquals("E", QueryServiceHelper.queryOne("eb_ruleexeccase", "updatestatus", null).getString("updatestatus"), printed);
    }
}
