package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public interface IFunctionExecutor {

    default void selectParam(VarParseContext parseContext, DatasetSelContext selContext) {
        // GAP: body to write
    }

    default void select(DatasetSelContext selContext) {
        // GAP: body to write
    }

    default FunctionResult executeNoData(FunctionExecContext execContext) {
        // GAP: body to write
        return null;
    }

    default FunctionResult execute(FunctionExecContext execContext) {
        // GAP: body to write
        return null;
    }

    default void select(Object condition, DatasetSelContext selContext) {
        // GAP: body to write
    }
}
