package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * Evaluates a judge condition over dimension group values.
 */
public interface IConditionExecutor {

    /**
     * Lets the dimension groups the condition compares select what they need.
     */
    void select(DatasetSelContext selContext);

    /**
     * The text the condition yields; not succeeded when no branch of it holds.
     */
    ConditionResult getResult(ConditionContext conditionContext);

    boolean getBoolean(ConditionContext context);
}
