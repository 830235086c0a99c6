/*
 * Runs scripted sessions through the Launcher to check two things: that releasing a business rule
 * stores it as released and enabled, and that the relation graph console accepts a cleared model.
 * Each test passes its own commands to run, which writes the shared seed RULE followed by those
 * commands to one file in the temp dir. It executes the file with a Launcher whose output goes
 * into a UTF-8 buffer and returns that text. The tests then check the printed text and query the
 * database and the rule service. The seed has to come first because the commands refer to its
 * records through @entity:number and ${...} placeholders.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleService;

/** A rule saved in the editor (for E1 and the metric Money) is released from the rule list, confirmed in the
 * release form and on its confirmation page (its data range not enlarged): it is stored released, and the rule service
 * lists it among the business model's enabled rules. */
class RuleReleaseTest {

    /** A model of data sets with Entity, Account and Metric, a rule Sales = Cost * 2 saved for E1 and Money. */
    static final List<String> RULE = List.of(
            "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
            "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
            "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
            "save epm_dimension model=@epm_model:M01,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1",
            "save epm_dimension model=@epm_model:M01,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=2",
            "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1",
            "save eb_dataset model=@epm_model:M01,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                    + "entryentity[1].datasetdim=@epm_dimension:Account,entryentity[2].datasetdim=@epm_dimension:Metric",
            "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
            "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                    + "longnumber=Entity!E1,level=2,isleaf=true",
            "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,number=Metric,name=Metric,longnumber=Metric,level=1",
            "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,parent=@epm_metricmembertree:Metric,number=Money,name=Money,"
                    + "longnumber=Metric!Money,level=2,isleaf=true,datatype=1",
            "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
            "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Sales,"
                    + "longnumber=Account!A1,level=2,dseq=1,isleaf=true,dataset=@eb_dataset:D1",
            "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=Cost,"
                    + "longnumber=Account!A2,level=2,dseq=2,isleaf=true,dataset=@eb_dataset:D1",
            "save bos_coderule number=R,bizobject=epm_rule_auto_increment,prefix=0,serial=0L",
            "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01} item:bar_add",
            "form eb_rulemanage5 kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3 custom:examineformultext.saveModelPojo="
                    + "{\"ruleManageRowPojoList\":[{\"idString\":\"900001\",\"nameString\":\"Sales\",\"enableBoolean\":false,\"readOnlyBoolean\":false,"
                    + "\"executerangeString\":\"ALL\",\"businessModelIdLongString\":\"${@eb_businessmodel:B1}\",\"dimensionNumberString\":\"Account\","
                    + "\"modelIdLongString\":\"${@epm_model:M01}\",\"ruleRangePojoList\":["
                    + "{\"idString\":\"${@epm_dimension:Entity}\",\"numberString\":\"Entity\",\"ruleRangMemberPojoList\":"
                    + "[{\"idString\":\"${@epm_entitymembertree:E1}\",\"numberString\":\"E1\",\"scopeString\":\"10\"}]},"
                    + "{\"idString\":\"${@epm_dimension:Metric}\",\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":"
                    + "[{\"idString\":\"${@epm_metricmembertree:Money}\",\"numberString\":\"Money\",\"scopeString\":\"10\"}]}],"
                    + "\"formulaPojoList\":[{\"typeString\":\"member\",\"numberString\":\"A1\",\"mainMemberIdString\":\"${@epm_accountmembertree:A1}\"},"
                    + "{\"typeString\":\"text\",\"valueString\":\"=\"},"
                    + "{\"typeString\":\"member\",\"numberString\":\"A2\",\"mainMemberIdString\":\"${@epm_accountmembertree:A2}\"},"
                    + "{\"typeString\":\"text\",\"valueString\":\"*2\"}]}]}");

    /** Runs the commands after the rule's, and returns what the start printed. */
    static String run(Path dir, String... commands) throws Exception {
        // Runs before any seed command in every call, so each test's script starts from the state
        // reset leaves rather than from records saved by an earlier test.
        Models.reset();
        // RULE comes from List.of and is immutable, so addAll on it would throw
        // UnsupportedOperationException; the copy lets the test's commands go after the seed.
        List<String> lines = new java.util.ArrayList<>(RULE);
        lines.addAll(List.of(commands));
        // The file name is fixed, so a second run call in the same test would overwrite it;
        // Files.write puts each list element on its own line, encoded as UTF-8.
        Path file = Files.write(dir.resolve("rules.txt"), lines);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically and encodes as UTF-8, which lets the Chinese
        // messages decode correctly when the buffer is read back as UTF-8 below.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(file.toString());
        // Everything the script printed comes back, failure lines included, so the tests can
        // assert on messages as well as on stored data.
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aReleasedRuleIsEnabled(@TempDir Path dir) throws Exception {
        // The three commands follow the release path in order: select the row keyed Account:A1:1
        // in the rule list and press btn_release, press btn_release on the eb_rule_release form,
        // then click btn_release on the alert page.
        String printed = run(dir,
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01}"
                        + " select:billlistap=Account:A1:1 item:btn_release",
                "form eb_rule_release kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin item:btn_release",
                "form eb_rule_release_alert kd.epm.eb.formplugin.rulemanage.RuleReleaseAlertPlugin click:btn_release");

        // 发布成功 reads "release succeeded" and is reported back on the list view. Both texts must
        // appear, and the whole transcript becomes the failure message.
        assertTrue(printed.contains("model: eb_rule_release_alert{message=数据未放大}")
                && printed.contains("view eb_bizrulegrouplist2 success: 发布成功"), printed);
        // Reads the stored status by 900001, the idString given in the saved rule's JSON. The
        // lambda yields null when no row matches, so a rule that was never stored fails the
        // equality instead of throwing.
        assertEquals("1", DB.query(null, "select fstatus from t_eb_bizruleset where fid = ?", new Object[] {900001L}, rs -> rs.next() ? rs.getString(1) : null));
        // Resolves B1, the seed's business model number, to its id, because listRule takes the id.
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter("number", "=", "B1").toArray());
        // Comparing with a one-element list makes both an extra rule and a missing one fail; the
        // expected number is the same key the release command selected.
        assertEquals(List.of("Account:A1:1"), RuleService.getInstance().listRule(bizModel.getLong("id"), true, null).stream()
                .map(r -> r.getNumber()).collect(Collectors.toList()));
    }

    /** The rule graph console offers the business models of the model chosen; clearing the model fails nothing. */
    @Test
    void theGraphConsoleTakesAClearedModel(@TempDir Path dir) throws Exception {
        // The command sets model twice: first to M01, so business models are offered, then to an
        // empty value, which takes the cleared-model path.
        String printed = run(dir,
                "form eb_relation_graph_console kd.epm.eb.formplugin.rulemanage.RelationGraphConsolePlugin model=@epm_model:M01 model=");

        // Both conditions must hold: no failure line anywhere, and the printed form state shows
        // model=null while still having a biz_model field.
        assertTrue(!printed.contains("failed:") && printed.contains("model: eb_relation_graph_console{model=null, biz_model="), printed);
    }
}
