package kd.epm.eb.business.analyzeReport.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.Function;

public class FunctionExecutorFactory {

    public static IFunctionExecutor parserAndSelParam(DynamicObject obj, Object value) {
        // GAP: body to write
        return null;
    }

    public static void selectParams(VarParams varParams, Function functionData) {
        // GAP: body to write
    }

    public static Object getExecutor(Function functionData) {
        // GAP: body to write
        return null;
    }
}
