package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * A node of a condition tree. On its own (a condition with no rows) it always holds; the and/or
 * nodes combine their left and right sub-trees, a row node compares two values.
 */
public class ConditionExecutor implements IConditionExecutor {

    private ConditionExecutor left;

    private ConditionExecutor right;

    public ConditionExecutor getLeft() {
        return left;
    }

    public void setLeft(ConditionExecutor left) {
        this.left = left;
    }

    public ConditionExecutor getRight() {
        return right;
    }

    public void setRight(ConditionExecutor right) {
        this.right = right;
    }

    @Override
    public void select(DatasetSelContext selContext) {
        if (left != null) {
            left.select(selContext);
        }
        if (right != null) {
            right.select(selContext);
        }
    }

    @Override
    public ConditionResult getResult(ConditionContext conditionContext) {
        boolean result = getBoolean(conditionContext);
        return new ConditionResult(result, String.valueOf(result));
    }

    @Override
    public boolean getBoolean(ConditionContext context) {
        return true;
    }

    /**
     * The first row of the tree in reading order, or null when the tree has no row.
     */
    public ConditionRowExecutor getFirstRow() {
        ConditionRowExecutor row = left == null ? null : left.getFirstRow();
        if (row == null && right != null) {
            row = right.getFirstRow();
        }
        return row;
    }
}
