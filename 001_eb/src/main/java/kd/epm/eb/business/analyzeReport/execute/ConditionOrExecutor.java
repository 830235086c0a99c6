package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;

/**
 * Holds when either side holds; with no side at all it holds.
 */
public class ConditionOrExecutor extends ConditionExecutor {

    @Override
    public boolean getBoolean(ConditionContext context) {
        if (getLeft() == null && getRight() == null) {
            return true;
        }
        return (getLeft() != null && getLeft().getBoolean(context))
                || (getRight() != null && getRight().getBoolean(context));
    }
}
