package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/** J50: saving a judge condition records the dimension groups it refers to, as the operation's variable names them. */
class J50AnalysisReportTest {

    @Test
    void savedConditionIsFoundAsTheQuoterOfItsDimensionGroups() throws Exception {
        Models.reset();
        DynamicObject model = Models.save("epm_model", "number", "AR", "name", "AR");

        // the dimension groups the condition refers to come as the save operation's option variable
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).runOperation(
                "kd.epm.eb.opplugin.analysisReport.JudgeConditionSaveOp", "save", "eb_judgecondition",
                List.of("id=80,model=@epm_model:AR", "option:conditionRefDimGroupIds=[1800000000005,1800000000006]"));

        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                model.getLong("id"), 0L, Set.of(1800000000006L), MemberQuoteResourceEnum.JudgeCondition.getType());
        assertEquals(Set.of(80L), quoters);
    }
}
