package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.opplugin.analysisReport.JudgeConditionSaveOp;

/** J50: saving a judge condition records the dimension groups it refers to, as the operation's variable names them. */
class J50AnalysisReportTest {

    @Test
    void savedConditionIsFoundAsTheQuoterOfItsDimensionGroups() {
        Models.reset();
        DynamicObject condition = Models.row("eb_judgecondition", "id", 80L, "model", Models.row("epm_model", "id", 3L));
        JudgeConditionSaveOp op = new JudgeConditionSaveOp();
        op.getOption().setVariableValue("conditionRefDimGroupIds", "[1800000000005,1800000000006]");

        op.beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {condition}));

        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                3L, 0L, Set.of(1800000000006L), MemberQuoteResourceEnum.JudgeCondition.getType());
        assertEquals(Set.of(80L), quoters);
    }
}
