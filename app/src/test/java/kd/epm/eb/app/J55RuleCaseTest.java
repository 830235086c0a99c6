package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** J55: releasing a rule "and executing" makes a case of it and opens the case list on it; running the case dispatches
 * the job, and the job the host runs ends with the case's log executed. */
class J55RuleCaseTest {

    @Test
    void theCaseOfAReleasedRuleRuns(@TempDir Path dir) throws Exception {
        String printed = J54RuleReleaseTest.run(dir,
                "form eb_bizrulegrouplist2 kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2 param:model=${@epm_model:M01}"
                        + " select:billlistap=Account:A1:1 item:btn_release",
                "form eb_rule_release kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin item:btn_release"
                        + " closed:btn_release=text:{\"typeString\":\"btn_release_and_execute\"}",
                "list eb_ruleexeccase kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin item:bar_exec");
        assertTrue(printed.contains("job done: kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask"), printed);

        DynamicObject log = QueryServiceHelper.queryOne("eb_ruleexeccaselog", "status,message", null);
        assertEquals("1", log.getString("status"), log.getString("message"));
    }
}
