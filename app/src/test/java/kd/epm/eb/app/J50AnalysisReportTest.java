/*
 * Two checks on the analysis report side. The first runs the judge condition save operation
 * directly with an option variable, then asks the member quote service which records quote one of
 * the groups. The second runs a script that saves templates and a report, then drives the template
 * list through copy, delete, disable and confirm actions. It then checks the template numbers that
 * remain and the refusal messages printed.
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
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/** J50: saving a judge condition records the dimension groups it refers to, as the operation's variable names them. */
class J50AnalysisReportTest {

    @Test
    void savedConditionIsFoundAsTheQuoterOfItsDimensionGroups() throws Exception {
        // Reset first so the quote lookup sees only the condition saved here.
        Models.reset();
        DynamicObject model = Models.save("epm_model", "number", "AR", "name", "AR");

        // the dimension groups the condition refers to come as the save operation's option variable
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).runOperation(
                "kd.epm.eb.opplugin.analysisReport.JudgeConditionSaveOp", "save", "eb_judgecondition",
                List.of("id=80,model=@epm_model:AR", "option:conditionRefDimGroupIds=[1800000000005,1800000000006]"));

        // Asks which JudgeCondition records in model AR quote group 1800000000006, only one of the
        // two groups saved; id 80 is expected back.
        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                model.getLong("id"), 0L, Set.of(1800000000006L), MemberQuoteResourceEnum.JudgeCondition.getType());
        assertEquals(Set.of(80L), quoters);
    }

    /** J50 (the template list under the eb app): a template is copied; an enabled one is not deleted, once disabled it is;
     * one a report was generated from is kept. */
    @Test
    void templatesAreCopiedAndOnlyUnusedDisabledOnesDeleted(@TempDir Path dir) throws Exception {
        Models.reset();
        // RT1 and RT2 are enabled (status=1), while RT3 is disabled and used by report R1. The
        // list copies RT1, tries to delete RT2 while enabled, disables it and deletes it with the
        // confirmation answered Yes, then tries to delete RT3.
        Path commands = Files.writeString(dir.resolve("templates.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save eb_analysereporttemplate number=RT1,name=Monthly,model=@epm_model:M01,status=1 number=RT2,name=Weekly,model=@epm_model:M01,status=1"
                        + " number=RT3,name=Old,model=@epm_model:M01,status=0",
                "save eb_analysereport number=R1,name=Jan,rpttemp=@eb_analysereporttemplate:RT3",
                "form eb_analyserpttemplatelist kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin model=M01 select:billlistap=RT1 item:btn_copy"
                        + " select:billlistap=RT2 item:btn_delete item:btn_disable select:billlistap=RT2 item:btn_delete confirm:btn_delete=Yes"
                        + " select:billlistap=RT3 item:btn_delete"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // RT2 is the only template gone; the copy of RT1 is numbered RT1copy.
        assertEquals(Set.of("RT1", "RT1copy", "RT3"), QueryServiceHelper.query("eb_analysereporttemplate", "number", null).stream()
                .map(r -> r.getString("number")).collect(Collectors.toSet()), shown);
        // Both refusals must be printed: one for the enabled RT2 and one for RT3, which has a
        // report.
        assertTrue(shown.contains("所选数据存在启用模板") && shown.contains("已经存在报告，不能删除"), shown);
    }
}
