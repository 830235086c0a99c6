package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.servicehelper.QueryServiceHelper;

/** The adjust rule list of the bgm app is behind the product licence; without one it does not open. */
class AdjustRuleTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("bgm_adjustrule", "kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** Under the bgmd app, where the list is not gated: with the model chosen in the list's filter (its rules listed,
     * not another model's), a rule an adjust bill uses is not deleted; another is disabled and then deleted, and leaves the
     * list; the list opened with no model chosen shows its default model's rules. */
    @Test
    void aRuleInUseIsKeptAnotherDisabledAndDeleted(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("rules.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save epm_model number=M02,shownumber=M02,name=M02,reporttype=7",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save bgm_adjustrule billno=R1,model=@epm_model:M01,rulestate=1 billno=R2,model=@epm_model:M01,rulestate=1 billno=R9,model=@epm_model:M02,rulestate=1",
                "save eb_adjustbill billno=ADJ1,billstatus=A,model=@epm_model:M01,adjustrule=@bgm_adjustrule:R1",
                "list bgm_adjustrule kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin app:bgmd filter:model.name=${@epm_model:M01} search"
                        + " select:R9 select:R2 item:btn_disable select:R1 op:delete select:R2 op:delete",
                "list bgm_adjustrule kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin app:bgmd select:R1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("error: 所选规则中含已被引用的调整规则，不可删除") && shown.contains("not among the rows billlistap shows: R9")
                && !shown.contains("list row: null") && !shown.contains("shows: R1"), shown);
        assertEquals(List.of("R1:1", "R9:1"), QueryServiceHelper.query("bgm_adjustrule", "billno,rulestate", null).stream()
                .map(r -> r.getString("billno") + ":" + r.getString("rulestate")).toList(), shown);
    }

    /** A new adjust bill of the business model opens under its enabled rule RL-A, which names the budget period (a
     * multi-select field): the cell's row shows the 400 posted to the cube, and an adjustment of 50 gives the final 450. */
    @Test
    void billOpenedUnderTheRuleShowsThePostedBudget(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = AdjustBillListTest.budgetModel();
        lines.addAll(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "service OlapCheckService checkCube ${@epm_model:M01}L 0L",
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\","
                        + "\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":[[400,\"E1\",\"A1\",\"FY2024\",\"V1\","
                        + "\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Amount\"]]}",
                "save bgm_adjustrule billno=RL-A,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1,rulestate=1,billtype=0,assigntype=0,currency=CNY,"
                        + "budgetperiods=FY2024",
                "form eb_adjustbill kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin app:bgm param:model=${@epm_model:M01}L "
                        + "param:bizmodel=${@eb_businessmodel:BM1}L version=V1 entryentity[0].adjentity=E1 entryentity[0].adjaccount=A1 "
                        + "entryentity[0].adjmetric=Amount entryentity[0].adjadjustdata1=50"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("rule.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("adjbudgetdata1=400") && shown.contains("adjfinaldata1=450") && !shown.contains("failed:"), shown);
    }
}
