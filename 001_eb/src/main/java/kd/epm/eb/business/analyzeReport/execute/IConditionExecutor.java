package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

public interface IConditionExecutor {

    default void select(DatasetSelContext selContext) {
        // GAP: body to write
    }

    default ConditionResult getResult(ConditionContext conditionContext) {
        // GAP: body to write
        return null;
    }

    default boolean getBoolean(ConditionContext context) {
        // GAP: body to write
        return false;
    }
}
