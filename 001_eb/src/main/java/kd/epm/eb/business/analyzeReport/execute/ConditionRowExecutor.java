/*
 * Evaluates one leaf of a condition tree in two passes. select first lets any sub-trees select,
 * then asks the executor registered for the left group id to record what it needs, and also the
 * one for the right group id unless the row compares with a fixed number. getBoolean later
 * executes those same groups through the context's group map. When both sides are numbers,
 * BigDecimal compareTo is read through the normalized sign; otherwise only equality and inequality
 * of the shown text can hold. A row with no condition always holds, but a missing left or right
 * value makes it fail.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

/**
 * One condition row: the value of the left dimension group compared with a fixed value, with
 * another group's value, or with another group's value raised by a rate (in percent).
 */
public class ConditionRowExecutor extends ConditionExecutor {

    /**
     * Divisor that turns the row's rate, given in percent, into a fraction.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private Condition conditionRow;

    public Condition getConditionRow() {
        return conditionRow;
    }

    public void setConditionRow(Condition conditionRow) {
        this.conditionRow = conditionRow;
    }

    @Override
    public void select(DatasetSelContext selContext) {
        super.select(selContext);
        // A row without a condition selects nothing of its own, which matches getBoolean treating
        // it as always true.
        if (conditionRow == null) {
            return;
        }
        selectGroup(conditionRow.getLeftVal(), selContext);
        // For FIXDATA the right side is a number rather than a group id, so only the left group is
        // selected.
        if (ConditionCompareType.getTypeByVal(conditionRow.getRightValueType()) != ConditionCompareType.FIXDATA) {
            selectGroup(conditionRow.getRightVal(), selContext);
        }
    }

    private void selectGroup(Long groupId, DatasetSelContext selContext) {
        Map<Long, IDimGroupExecutor> executorMap = selContext.getDimGroupExecutorMap();
        IDimGroupExecutor executor = groupId == null || executorMap == null ? null : executorMap.get(groupId);
        if (executor != null) {
            executor.select(selContext);
        }
    }

    @Override
    public ConditionRowExecutor getFirstRow() {
        // A row is its own first row; this ends the left-then-right search of the base class and
        // lets a result text show this row's left value.
        return this;
    }

    /**
     * The value of the left dimension group, or null when the group is unknown.
     */
    public DimGroupResult getLeftResult(ConditionContext context) {
        return conditionRow == null ? null : getGroupResult(conditionRow.getLeftVal(), context);
    }

    @Override
    public boolean getBoolean(ConditionContext context) {
        if (conditionRow == null) {
            return true;
        }
        DimGroupResult leftResult = getLeftResult(context);
        if (leftResult == null) {
            // An unknown left group makes the row fail rather than hold.
            return false;
        }
        ConditionCompareType compareType = ConditionCompareType.getTypeByVal(conditionRow.getRightValueType());
        if (compareType == ConditionCompareType.FIXDATA) {
            // A fixed number can only be compared with a numeric left value, so text or date
            // values fail here.
            if (!leftResult.isNumberType()) {
                return false;
            }
            return compare(leftResult.getToCalculateResult().compareTo(conditionRow.getRightNumVal()));
        }
        DimGroupResult rightResult = getGroupResult(conditionRow.getRightVal(), context);
        if (rightResult == null) {
            return false;
        }
        // Both sides must be numeric for an ordered comparison; if either is not, only the text
        // equality test below applies.
        if (leftResult.isNumberType() && rightResult.isNumberType()) {
            BigDecimal rightValue = rightResult.getToCalculateResult();
            if (compareType == ConditionCompareType.UPRATE) {
                // Example: right value 200 with rate 10 gives 200 × (1 + 10 / 100) = 220, so a
                // left value of 230 with sign ">" holds.
                rightValue = rightValue.multiply(BigDecimal.ONE.add(conditionRow.getRightNumVal().divide(HUNDRED)));
            }
            return compare(leftResult.getToCalculateResult().compareTo(rightValue));
        }
        // text or date values can only be tested for (in)equality
        boolean equal = Objects.equals(leftResult.getShowResult(), rightResult.getShowResult());
        // Two null shown results count as equal here.
        String sign = normalizeSign(conditionRow.getCompareSign());
        if ("=".equals(sign)) {
            return equal;
        } else if ("<>".equals(sign)) {
            return !equal;
        }
        // Any other sign, such as ">" on text, fails.
        return false;
    }

    private DimGroupResult getGroupResult(Long groupId, ConditionContext context) {
        Map<Long, IDimGroupExecutor> groupMap = context.getMemberGroupMap();
        IDimGroupExecutor executor = groupId == null || groupMap == null ? null : groupMap.get(groupId);
        if (executor == null) {
            return null;
        }
        // The group is executed again on each evaluation, with an execution context derived from
        // the condition context.
        return executor.execute(context.toDimGroupExecContext());
    }

    /**
     * Reads the result of compareTo (left against right) through the row's compare sign.
     */
    private boolean compare(int compareResult) {
        // Example: left 5 against right 3 gives compareTo 1, so ">=" and "<>" hold while "<"
        // fails; a sign that is not recognized always fails.
        switch (normalizeSign(conditionRow.getCompareSign())) {
            case ">":
                return compareResult > 0;
            case ">=":
                return compareResult >= 0;
            case "<":
                return compareResult < 0;
            case "<=":
                return compareResult <= 0;
            case "=":
                return compareResult == 0;
            case "<>":
                return compareResult != 0;
            default:
                return false;
        }
    }

    private static String normalizeSign(String sign) {
        if (sign == null) {
            return "";
        }
        // Aliases are matched after trimming and lower-casing, so " GE " becomes ">="; an
        // unrecognized sign is returned trimmed only, and null becomes the empty string, so
        // neither matches any case in compare.
        switch (sign.trim().toLowerCase()) {
            case ">":
            case "gt":
                return ">";
            case ">=":
            case "ge":
                return ">=";
            case "<":
            case "lt":
                return "<";
            case "<=":
            case "le":
                return "<=";
            case "=":
            case "==":
            case "eq":
                return "=";
            case "<>":
            case "!=":
            case "ne":
                return "<>";
            default:
                return sign.trim();
        }
    }
}
