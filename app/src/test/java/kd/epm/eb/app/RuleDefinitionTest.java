/*
 * Drives the rule list and the rule editor through the Launcher and checks the saved rule tables
 * directly with SQL through DB.query. The first test adds a rule from the list, saves it from the
 * editor with a formula over A1 and A2, and reopens it for editing. The second saves an old-style
 * rule with left and right account records and brings it up to date with bar_updateold. Both need
 * the model's dimensions, data sets and account members saved before any form command runs.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;

/** A rule added from the rule list of a model is written in the rule editor and saved, numbered and not yet
 * released, with its formula over the accounts; the list then lists it. */
class RuleDefinitionTest {

    @Test
    void aNewRuleIsSavedUnreleased(@TempDir Path dir) throws Exception {
        Models.reset();
        // The member pieces of the formula, with A1 shown as Sales and A2 as Cost; the saved
        // formula reads Sales = Cost * 2.
        String sales = "{\"typeString\":\"member\",\"numberString\":\"A1\",\"mainMemberIdString\":\"${@epm_accountmembertree:A1}\",\"valueString\":\"Sales\"}";
        String cost = "{\"typeString\":\"member\",\"numberString\":\"A2\",\"mainMemberIdString\":\"${@epm_accountmembertree:A2}\",\"valueString\":\"Cost\"}";
        // The code rule for epm_rule_auto_increment is saved before the editor saves. The last
        // command reopens the rule from the list by its row key Account:A1:1.
        Path commands = Files.writeString(dir.resolve("rules.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save epm_dimension model=@epm_model:M01,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=0",
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1",
                "save eb_dataset model=@epm_model:M01,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Account",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Sales,"
                        + "longnumber=Account!A1,level=2,dseq=1,dataset=@eb_dataset:D1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=Cost,"
                        + "longnumber=Account!A2,level=2,dseq=2,dataset=@eb_dataset:D1",
                "save bos_coderule number=R,bizobject=epm_rule_auto_increment,prefix=0,serial=0L",
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01} item:bar_add",
                "form eb_rulemanage5 kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3 item:barsave custom:examineformultext.saveModelPojo="
                        + "{\"ruleManageRowPojoList\":[{\"idString\":\"900001\",\"nameString\":\"Sales\",\"enableBoolean\":false,\"readOnlyBoolean\":false,\"executerangeString\":\"ALL\",\"ruleRangePojoList\":[],"
                        + "\"businessModelIdLongString\":\"${@eb_businessmodel:B1}\",\"dimensionNumberString\":\"Account\",\"modelIdLongString\":\"${@epm_model:M01}\","
                        + "\"formulaPojoList\":[" + sales + ",{\"typeString\":\"text\",\"valueString\":\"=\"}," + cost + ",{\"typeString\":\"text\",\"valueString\":\"*2\"}]}]}",
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01} select:billlistap=Account:A1:1 item:bar_edit"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The whole file runs in one call; the asserts read the printout and the database
        // afterwards.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Reads every row of the rule table as number, status and formula string, separated by
        // spaces.
        List<String> rules = DB.query(null, "select fnumber, fstatus, fformulastring from t_eb_bizruleset", rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
            return rows;
        });
        // the editor offers the new rule unreleased and open to editing; it is saved numbered, with its formula
        String offered = printed.substring(printed.indexOf("data examineformultext"), printed.indexOf("\"method\":\"updateModelPojo\""));
        assertTrue(offered.contains("\"enableBoolean\":false") && offered.contains("\"readOnlyBoolean\":false"), offered);
        // The list's bar_add and the editor's save produce exactly one rule.
        assertEquals(1, rules.size(), printed);
        // Trace: the number is Account:A1:1 and the status 0, and the formula stores each member
        // as MBR:[formult`<digits>], so Sales = Cost * 2 is stored as
        // MBR:[formult`n]=MBR:[formult`m]*2.
        assertTrue(rules.get(0).matches("Account:A1:1 0 MBR:\\[formult`\\d+]=MBR:\\[formult`\\d+]\\*2"), rules.toString());
        // bar_edit opens the editor with the rule id kept from the saved pojo, 900001.
        assertTrue(printed.contains("form opened: eb_rulemanage5 {kd.epm.eb.common.rule.edit.OpenRulePojo={\"ruleIdLongList\":[900001]"), printed);
    }

    /** Old rules brought up to date (bar_updateold): a rule whose left data set's extra dimension (Entity) is chosen in
     * its scope, and whose right account's data set has a dimension the left lacks (Project), gets Project's None member
     * added to its right-side member. */
    @Test
    void updatingOldRulesFillsTheRightSideWithNone(@TempDir Path dir) throws Exception {
        Models.reset();
        // Entity is only in D1 and Project only in D2, with A1 in D1 and A2 in D2. R1's scope
        // picks E1, its left record k0 is A1 with Money, and its right record k1 is A2 with Money
        // and no Project member.
        Path commands = Files.writeString(dir.resolve("old.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save epm_dimension model=@epm_model:M01,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=0",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=1",
                "save epm_dimension model=@epm_model:M01,number=Project,name=Project,shortnumber=Project,membermodel=epm_userdefinedmembertree,dseq=2",
                "save epm_dimension model=@epm_model:M01,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=3",
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1",
                "save eb_dataset model=@epm_model:M01,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Account,entryentity[1].datasetdim=@epm_dimension:Entity,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save eb_dataset model=@epm_model:M01,number=D2,name=D2,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Account,entryentity[1].datasetdim=@epm_dimension:Project,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Sales,longnumber=Account!A1,level=2,dseq=1,dataset=@eb_dataset:D1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=Cost,longnumber=Account!A2,level=2,dseq=2,dataset=@eb_dataset:D2",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_userdefinedmembertree model=@epm_model:M01,dimension=@epm_dimension:Project,number=Project,name=Project,longnumber=Project,level=1",
                "save epm_userdefinedmembertree model=@epm_model:M01,dimension=@epm_dimension:Project,parent=@epm_userdefinedmembertree:Project,number=ProjectNone,name=None,longnumber=Project!ProjectNone,level=2,isleaf=true",
                "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,number=Metric,name=Metric,longnumber=Metric,level=1",
                "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,parent=@epm_metricmembertree:Metric,number=Money,name=Money,longnumber=Metric!Money,level=2,isleaf=true",
                "save eb_bizruleset number=R1,name=R1,model=${@epm_model:M01}L,bizctrlrange=${@eb_businessmodel:B1}L,status=true,bizmodels=${@eb_dataset:D1},usescope='[{\"dimensionNumber\":\"Entity\",\"memberList\":[{\"number\":\"E1\",\"range\":\"10\"}]}]'",
                "save eb_bizrulesetacc ruleid=${@eb_bizruleset:R1}L,memberkey=k0,isleft=1,dimenstionjsonfix='[{\"dimNumber\":\"Account\",\"number\":\"A1\"},{\"dimNumber\":\"Metric\",\"number\":\"Money\"}]'",
                "save eb_bizrulesetacc ruleid=${@eb_bizruleset:R1}L,memberkey=k1,isleft=0,dimenstionjsonfix='[{\"dimNumber\":\"Account\",\"number\":\"A2\"},{\"dimNumber\":\"Metric\",\"number\":\"Money\"}]'",
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01} item:bar_updateold"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        // The right side is found by its member key k1 in the formula account table.
        List<String> right = DB.query(null, "select fdimenstionjsonfix from t_eb_bizruleformulaacc where fmemberkey = 'k1'", rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        });
        // There must be exactly one row for k1, and its fixed dimensions must now include
        // Project's ProjectNone member.
        assertEquals(1, right.size(), out.toString(StandardCharsets.UTF_8));
        assertTrue(right.get(0).contains("ProjectNone"), right + out.toString(StandardCharsets.UTF_8));
    }
}
