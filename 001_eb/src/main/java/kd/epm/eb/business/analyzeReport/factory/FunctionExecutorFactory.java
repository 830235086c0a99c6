package kd.epm.eb.business.analyzeReport.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.execute.OrderFunctionExecutor;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * @Description 内置函数执行器工厂
 * @Scope EB
 */
public class FunctionExecutorFactory {

    /**
     * Builds the function of an eb_analyzereportfuntion record and its executor; with varParams
     * given, the conditions and dimension groups the function uses are added to them.
     */
    public static IFunctionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {
        FunctionEnum functionType = FunctionEnum.getFunctionEnumByFullName(obj.getString("type"));
        if (functionType == null) {
            functionType = FunctionEnum.ORDER;
        }
        Function functionData = Function.getInstance(functionType);
        functionData.setId(obj.getLong("id"));
        functionData.setNumber(obj.getString("number"));
        DynamicObject model = obj.getDynamicObject("model");
        if (model != null) {
            functionData.setModelId(model.getLong("id"));
        }
        functionData.setStepData(obj.getString("allstepdata_tag"));
        if (varParams != null) {
            selectParams(varParams, functionData);
        }
        return getExecutor(functionData);
    }

    /**
     * Adds the conditions and dimension groups the function's steps refer to.
     */
    public static void selectParams(VarParams varParams, Function functionData) {
        VarQuoteInfo quoteInfo = new VarQuoteInfo();
        quoteInfo.setModelId(functionData.getModelId() != null ? functionData.getModelId() : varParams.getModelId());
        functionData.getStepDataContainer().getStepData().values().forEach(stepData -> stepData.selectQuote(quoteInfo));
        varParams.getDimMemberGroupIds().addAll(quoteInfo.getRefDimGroupIds());
        varParams.getConditionIds().addAll(quoteInfo.getRefConditionIds());
    }

    /**
     * The executor for the function's type; null for a type without one.
     */
    public static IFunctionExecutor getExecutor(Function functionData) {
        if (functionData instanceof OrderFunction) {
            return new OrderFunctionExecutor((OrderFunction) functionData);
        }
        return null;
    }
}
