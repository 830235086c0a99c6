package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

/**
 * Evaluates a built-in report function.
 */
public interface IFunctionExecutor {

    /**
     * Selects what the function uses and adds the members its range needs to the load set.
     */
    void selectParam(VarParseContext parseContext, DatasetSelContext selContext);

    /**
     * Selects the conditions and dimension groups the function uses.
     */
    void select(DatasetSelContext selContext);

    /**
     * The result when no data is available.
     */
    FunctionResult executeNoData(FunctionExecContext execContext);

    FunctionResult execute(FunctionExecContext execContext);

    /**
     * Selects the dimension groups of one condition row: the left one always, the right one when
     * the row compares with a group.
     */
    default void select(Condition condition, DatasetSelContext selContext) {
        if (condition == null) {
            return;
        }
        select(condition.getLeftVal(), selContext);
        if (ConditionCompareType.getTypeByVal(condition.getRightValueType()) != ConditionCompareType.FIXDATA) {
            select(condition.getRightVal(), selContext);
        }
    }

    /**
     * Lets the dimension group with this id select; an unknown id selects nothing.
     */
    default void select(Long dimGroupId, DatasetSelContext selContext) {
        if (dimGroupId == null || selContext.getDimGroupExecutorMap() == null) {
            return;
        }
        IDimGroupExecutor executor = selContext.getDimGroupExecutorMap().get(dimGroupId);
        if (executor != null) {
            executor.select(selContext);
        }
    }
}
