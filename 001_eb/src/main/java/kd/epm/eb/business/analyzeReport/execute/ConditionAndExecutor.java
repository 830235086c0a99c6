package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;

/**
 * Holds when both sides hold; a missing side does not restrict.
 */
public class ConditionAndExecutor extends ConditionExecutor {

    @Override
    public boolean getBoolean(ConditionContext context) {
        return (getLeft() == null || getLeft().getBoolean(context))
                && (getRight() == null || getRight().getBoolean(context));
    }
}
