/*
 * Computes the values of analysis-report variables (dimension combinations, judgment conditions,
 * built-in functions and dimension parameters) for a set of page dimension members. executeVars
 * drives the pipeline. selectVarParamObjs loads the definitions, builds executors into a
 * VarParseContext and collects, per dataset, the dimension members to query. queryOlapData then
 * fetches each dataset's multidimensional data. Combinations, conditions, functions and dimension
 * parameters are then evaluated in that order, each step writing its own part of a VarValues. The
 * parse context is the shared state, so selectVarParamObjs must run before queryOlapData and the
 * execute steps read it; executeFunction4Show runs the same chain for one Function object
 * registered under id 0L.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.business.analyzeReport.execute.DimGroupFormulaExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.analyzeReport.factory.DimGroupExecutorFactory;
import kd.epm.eb.business.analyzeReport.factory.FunctionExecutorFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.VarValues;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 *
 * 计算全局变量和页面特殊变量的值
 */
public class AnalyseRptVarExecUtil {
    /**
     * Used both by the step timers (LogHelper) and by the sign-gated JSON dumps of parameters,
     * parsed maps and query results.
     */
    private static final Log log = LogFactory.getLog(AnalyseRptVarExecUtil.class);

    /**
     * 解析出维度组合对象，并返回指定维度的维度成员
     */
    public static Map<Long, IDimGroupExecutor> parseMemberGroup(VarParams varParams,
                                                                Map<Long, Map<String/*维度编码*/, Set<String>/*维度成员编码*/>/*某数据集选取出的维度成员*/> dimMemberNums,
                                                                IModelCacheHelper modelCacheHelper) {
        // Maps each combination id to its executor; it is returned empty when varParams lists no
        // combination ids.
        Map<Long, IDimGroupExecutor> result = new HashMap<>(16);
        Set<Long> dimMemberGroupIds = varParams.getDimMemberGroupIds();
        if (dimMemberGroupIds.size() > 0) {
            // Handed to the factory during the first pass so it can collect ids of further
            // combinations; those are loaded and parsed in the second pass below.
            Set<Long> formulaDimGroups = new HashSet<>(16);
            // 查询维度组合主体
            Map<Object, DynamicObject> varsObj = BusinessDataServiceHelper.loadFromCache(dimMemberGroupIds.toArray(), "eb_dimcombinationentity");
            // 解析各维度组合对应的维度、维度成员
            varsObj.values().forEach(obj -> {
                // dimMemberNums is handed to the factory so parsing can record, per dataset and
                // dimension, the member numbers that queryOlapData will later request.
                IDimGroupExecutor dimGroupExecutor = DimGroupExecutorFactory.parserAndSelParam(obj, modelCacheHelper, dimMemberNums, varParams, formulaDimGroups);
                result.put(obj.getLong("id"), dimGroupExecutor);
            });
            if (formulaDimGroups.size() != 0) {
                // 查询维度公式组合
                varsObj = BusinessDataServiceHelper.loadFromCache(formulaDimGroups.toArray(), "eb_dimcombinationentity");
                for (Map.Entry<Object, DynamicObject> varsObjEntry : varsObj.entrySet()) {
                    Long pkId = ConvertUtils.toLong(varsObjEntry.getKey());
                    DynamicObject dimGroup = varsObjEntry.getValue();
                    // The second pass gets a fresh throwaway set, so ids collected while parsing
                    // these combinations are never loaded: only one level of referenced
                    // combinations is resolved.
                    IDimGroupExecutor dimGroupExecutor = DimGroupExecutorFactory.parserAndSelParam(dimGroup, modelCacheHelper, dimMemberNums, varParams, new HashSet<>(16));
                    // A combination already parsed in the first pass keeps its first executor; the
                    // new one is dropped, although its parsing has already run against
                    // dimMemberNums.
                    if (!result.containsKey(pkId)) {
                        result.put(pkId, dimGroupExecutor);
                    }
                    // Removing each loaded id leaves only the ids that the cache load did not
                    // return.
                    formulaDimGroups.remove(pkId);
                }
                // Any leftover id means a referenced combination does not exist, so the whole
                // parse fails; for missing ids 5 and 9 the message lists "5、9".
                if (formulaDimGroups.size() != 0) {
                    throw new KDBizException(ResManager.loadResFormat("不存在id为 %1 的维度组合",
                            "AnalyzeRptWebOfficeUtil_0", "epm-eb-business", formulaDimGroups.stream().map(String::valueOf).collect(Collectors.joining("、"))));
                }
            }
        }
        return result;
    }

    /**
     * 查询判断条件信息
     */
    public static Map<Long, IConditionExecutor> parseCondition(VarParams varParams) {
        Set<Long> conditionIds = varParams.getConditionIds();
        Map<Long, IConditionExecutor> result = new HashMap<>(conditionIds.size());
        if (conditionIds.size() > 0) {
            Map<Object, DynamicObject> varsObj = BusinessDataServiceHelper.loadFromCache(conditionIds.toArray(), "eb_judgecondition");
            varsObj.values().forEach(obj -> {
                IConditionExecutor executor = ConditionExecutorFactory.parserAndSelParam(obj, varParams);
                // A null executor leaves no entry, so executeCondition later skips that condition
                // id.
                if (executor != null) {
                    result.put(obj.getLong("id"), executor);
                }
            });
        }
        return result;
    }

    /**
     * 查询报表内置函数
     */
    public static Map<Long, IFunctionExecutor> parseFunction(VarParams varParams, boolean selectParam) {
        Set<Long> functionIds = varParams.getFunctionIds();
        Map<Long, IFunctionExecutor> result = new HashMap<>(16);
        // Unlike the condition and combination sets, the function id set is null-checked here.
        if (functionIds != null && functionIds.size() > 0) {
            // Reads from the database with an id-in filter, loading only the model, number, type
            // and allstepdata_tag fields.
            DynamicObject[] objects = BusinessDataServiceHelper.load("eb_analyzereportfuntion",
                    "model,number,type,allstepdata_tag", new QFilter("id", "in", functionIds).toArray());
            for (DynamicObject obj : objects) {
                // With selectParam false the factory receives null instead of varParams; in this
                // class only selectVarParamObjs calls this, and it passes true.
                IFunctionExecutor executor = FunctionExecutorFactory.parserAndSelParam(obj, selectParam ? varParams : null);
                if (executor != null) {
                    result.put(obj.getLong("id"), executor);
                }
            }
        }
        return result;
    }

    /**
     * Runs selection for all parsed executors against one shared DatasetSelContext (functions
     * first, then conditions, then combinations), then adds page members for dataset dimensions
     * referenced as parameters. It expects parseContext to already hold the executor maps and
     * dimMemberNums.
     */
    public static void parseCommonDimMembs(VarParseContext parseContext, VarParams varParams) {
        DatasetSelContext selContext = new DatasetSelContext();
        selContext.setDimGroupExecutorMap(parseContext.getDimMemberGroup());
        selContext.setConditionExecutorMap(parseContext.getConditionMap());

        parseContext.getFunctionMap().forEach((functionId, functionExecutor) -> {
            functionExecutor.selectParam(parseContext, selContext);
        });
        // Iterates the requested ids rather than the map keys, so ids whose executor was not built
        // are skipped.
        varParams.getConditionIds().forEach(conditionId -> {
            IConditionExecutor conditionExecutor = parseContext.getConditionMap().get(conditionId);
            if (conditionExecutor != null) {
                conditionExecutor.select(selContext);
            }
        });
        varParams.getDimMemberGroupIds().forEach(dimGroupId -> {
            IDimGroupExecutor dimGroupExecutor = parseContext.getDimMemberGroup().get(dimGroupId);
            if (dimGroupExecutor != null) {
                dimGroupExecutor.select(selContext);
            }
        });

        // 被引用的数据集维度，按页面维度成员补充到各数据集的维度成员中
        Map<Long/*数据集*/, Set<String>/*维度*/> refParamDimOnDataset = selContext.getRefParamDimOnDataset();
        // Example: dataset 100 references dimensions {Entity, Period} and the page has Entity=E01
        // but no Period, so dataset 100 gains Entity → {E01} and Period is skipped.
        refParamDimOnDataset.forEach((datasetId, dimNums) -> {
            // computeIfAbsent gives a dataset not yet in dimMemberNums its own entry, so
            // queryOlapData will also query it.
            Map<String, Set<String>> dimMembNums = parseContext.getDimMemberNums()
                    .computeIfAbsent(datasetId, key -> new HashMap<>(16));
            dimNums.forEach(dimNum -> {
                String membNum = varParams.getPageDimMembers().get(dimNum);
                if (membNum != null) {
                    dimMembNums.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(membNum);
                }
            });
        });
    }

    /**
     * 执行数据集关联的变量，并返回计算结果
     *
     * @param varParams 变量参数类
     * @return 计算结果
     */
    public static VarValues executeVars(VarParams varParams) {
        // The JSON is built inside a lambda, so serialization is left to the log helper rather
        // than done on every call.
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_VarParams", () -> SerializationUtils.toJsonString(varParams), "AnalyseExec", "VarParams");
        LogHelper logHelper = new LogHelper("parseVars", log);
        VarParseContext parseContext = new VarParseContext();
        // The model cache is attached first because parsing, querying and dimension-parameter
        // lookup all read members through it.
        parseContext.setModelCacheHelper(ModelCacheContext.getOrCreate(varParams.getModelId()));
        // 合并、解析selectParam
        selectVarParamObjs(varParams, parseContext);
        logHelper.addInfoLog("selectVarParamObjs");
        // 查询各数据集的多维数据
        Map<Long, Map<MembersKey, Object>> olapData = queryOlapData(parseContext, varParams);
        logHelper.addInfoLog("queryOlapData");
        VarValues varValues = new VarValues();
        // 计算维度组合
        executeDimGroup(varValues, varParams, olapData, parseContext);
        logHelper.addInfoLog("executeDimGroup");
        // 计算判断条件
        executeCondition(varValues, varParams, olapData, parseContext);
        logHelper.addInfoLog("executeCondition");
        // 计算内置函数
        executeFunction(varValues, varParams, olapData, parseContext);
        logHelper.addInfoLog("executeFunction");
        // 计算维度参数
        executeDimParam(varValues, varParams, parseContext.getModelCacheHelper());
        logHelper.addInfoLog("executeDimParam");
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_VarValues", () -> SerializationUtils.toJsonString(varValues), "AnalyseExec", "VarValues");
        return varValues;
    }

    public static FunctionResult executeFunction4Show(Function functionData,
                                                      Map<String/* 维度编码*/, String/* 维度成员编码*/> pageDimMembers,
                                                      Map<String, String> memberVarValInfo) {
        VarParams varParams = new VarParams();
        varParams.setModelId(functionData.getModelId());
        varParams.setPageDimMembers(pageDimMembers);
        // Placeholder id 0L makes executeFunction iterate this function; the same key is used for
        // the executor below and for the result lookup.
        varParams.getFunctionIds().add(0L);
        varParams.setMemberVarInfoMap(memberVarValInfo);
        // Fills varParams from the function definition before selectVarParamObjs copies it and
        // derives which members to query.
        FunctionExecutorFactory.selectParams(varParams, functionData);
        VarParseContext varParseContext = new VarParseContext();
        varParseContext.setModelCacheHelper(ModelCacheContext.getOrCreate(functionData.getModelId()));
        // The executor is put in the map before selectVarParamObjs, which merges whatever
        // parseFunction returns into the same map.
        varParseContext.getFunctionMap().put(0L, FunctionExecutorFactory.getExecutor(functionData));
        selectVarParamObjs(varParams, varParseContext);
        Map<Long, Map<MembersKey, Object>> olapData = queryOlapData(varParseContext, varParams);
        VarValues values = new VarValues();
        executeFunction(values, varParams, olapData, varParseContext);
        FunctionResult functionResult = values.getFunctionVals().get(0L);
        // A missing or null result becomes an empty FunctionResult, so callers never receive null.
        if (functionResult == null) {
            functionResult = new FunctionResult();
        }
        return functionResult;
    }

    /**
     * 计算维度组合，并将结果放入varValues
     *
     * @param varValues 变量执行结果
     * @param varParams 变量参数
     * @param olapData  数据集分析数据
     */
    private static void executeDimGroup(VarValues varValues, VarParams varParams, Map<Long, Map<MembersKey, Object>> olapData,
                                        VarParseContext parseContext) {
        Set<Long> dimMemberGroupIds = varParams.getDimMemberGroupIds();
        Map<Long, DimGroupResult> dimGroupVals = new HashMap<>(dimMemberGroupIds.size());
        Map<Long, IDimGroupExecutor> dimMemberGroup = parseContext.getDimMemberGroup();

        DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
        dimGroupExecContext.setPageDimMembers(varParams.getPageDimMembers());
        dimGroupExecContext.setOlapData(olapData);
        dimGroupExecContext.setModelId(parseContext.getModelCacheHelper().getModelobj().getId());
        dimGroupExecContext.setMemberGroupMap(dimMemberGroup);

        // Formula combinations are collected here and run only after all other combinations in the
        // second loop.
        Set<Long> formulaGroupIds = new HashSet<>(16);
        for (Long groupId : dimMemberGroupIds) {
            IDimGroupExecutor executor = dimMemberGroup.get(groupId);
            // Ids with no executor, for instance combinations absent from the loaded data, produce
            // no result.
            if (executor == null) {
                continue;
            }
            if (executor instanceof DimGroupFormulaExecutor) {
                formulaGroupIds.add(groupId);
                continue;
            }
            DimGroupResult memberGroupVal = executor.execute(dimGroupExecContext);
            // A null result leaves no entry for that id in memberGroupVals.
            if (null != memberGroupVal) {
                dimGroupVals.put(groupId, memberGroupVal);
            }
        }

        for (Long formulaGroupId : formulaGroupIds) {
            // Never null here, because only ids with an executor were added to formulaGroupIds.
            IDimGroupExecutor executor = dimMemberGroup.get(formulaGroupId);
            DimGroupResult memberGroupVal = executor.execute(dimGroupExecContext);
            if (null != memberGroupVal) {
                dimGroupVals.put(formulaGroupId, memberGroupVal);
            }
        }
        // 保存维度组合计算结果
        varValues.setMemberGroupVals(dimGroupVals);
    }

    /**
     * 计算判断条件，并将结果放入varValues
     *
     * @param varValues 变量结果
     * @param varParams 变量参数
     * @param olapData  数据集分析结果
     */
    private static void executeCondition(VarValues varValues, VarParams varParams, Map<Long, Map<MembersKey, Object>> olapData,
                                         VarParseContext parseContext) {
        Set<Long> conditionIds = varParams.getConditionIds();
        ConditionContext conditionContext = new ConditionContext();
        conditionContext.setPageDimMembers(varParams.getPageDimMembers());
        conditionContext.setOlapData(olapData);
        //包括维度组合和计算维度组合
        conditionContext.setMemberGroupMap(parseContext.getDimMemberGroup());
        conditionContext.setModelCacheHelper(parseContext.getModelCacheHelper());
        for (Long conditionId : conditionIds) {
            IConditionExecutor executor = parseContext.getConditionMap().get(conditionId);
            if (executor == null) {
                continue;
            }
            ConditionResult conditionResult = executor.getResult(conditionContext);
            // Only successful results are stored, so a failed condition is absent from
            // conditionVals rather than mapped to a value.
            if (conditionResult != null && conditionResult.isSucceed()) {
                varValues.getConditionVals().put(conditionId, conditionResult.getResult());
            }
        }
    }

    /**
     * 计算内置函数，并将结果放入varValues
     *
     * @param varValues   最终结果
     * @param varParams   变量参数
     * @param olapData    数据集分析结果
     * @param parseContext 上下文
     */
    private static void executeFunction(VarValues varValues, VarParams varParams, Map<Long, Map<MembersKey, Object>> olapData,
                                        VarParseContext parseContext) {
        Set<Long> functionIds = varParams.getFunctionIds();
        Map<Long, IFunctionExecutor> functionMap = parseContext.getFunctionMap();
        FunctionExecContext execContext = new FunctionExecContext();
        execContext.setOlapData(olapData);
        execContext.setVarParseContext(parseContext);
        execContext.setPageDimNums(varParams.getPageDimMembers());

        Map<Long, FunctionResult> allFunctionResult = new HashMap<>(16);
        for (Long functionId : functionIds) {
            IFunctionExecutor executor = functionMap.get(functionId);
            if (executor == null) {
                continue;
            }
            FunctionResult executeResult = executor.execute(execContext);
            // Unlike conditions, a null result is still stored, so the id is present with a null
            // value.
            allFunctionResult.put(functionId, executeResult);
        }
        // Replaces the function value map as a whole with the results of this run.
        varValues.setFunctionVals(allFunctionResult);
    }

    /**
     * 解析变量对象 包括 判断条件 内置函数 维度组合 数据集 如果有变量参数 会一并进行选择
     *
     * @param varParams    变量参数
     * @param parseContext 上下文
     */
    public static void selectVarParamObjs(VarParams varParams, VarParseContext parseContext) {
        LogHelper logHelper = new LogHelper("selectVarParamObjs", log);
        // 记录各数据集分维度的成员
        Map<Long, Map<String, Set<String>>> dimMemberNums = new HashMap<>(16);
        // The parse steps receive a copy, so nothing they change on it reaches the caller's
        // object; parseCommonDimMembs below reads the original varParams.
        VarParams varParamsCopy = varParams.copy();
        Map<Long, IFunctionExecutor> functionMap = parseFunction(varParamsCopy, true);
        logHelper.addInfoLog("parseFunction");
        parseContext.getFunctionMap().putAll(functionMap);
        Map<Long, IConditionExecutor> conditionMap = parseCondition(varParamsCopy);
        logHelper.addInfoLog("parseCondition");
        parseContext.getConditionMap().putAll(conditionMap);
        // dimMemberNums is filled as a side effect here and attached to the context just below.
        Map<Long, IDimGroupExecutor> dimGroupExecutorMap = parseMemberGroup(varParamsCopy, dimMemberNums, parseContext.getModelCacheHelper());
        logHelper.addInfoLog("parseMemberGroup");
        parseContext.getDimMemberGroup().putAll(dimGroupExecutorMap);

        // It must be set before parseCommonDimMembs, which adds page members into this same map.
        parseContext.setDimMemberNums(dimMemberNums);
        // 增加公用维度
        parseCommonDimMembs(parseContext, varParams);
        logHelper.addInfoLog("parseCommonDimMembs");
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_DimMemberGroup",
                () -> SerializationUtils.toJsonString(parseContext.getDimMemberGroup()), "AnalyseExec", "DimMemberGroup");
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_FunctionMap",
                () -> SerializationUtils.toJsonString(parseContext.getFunctionMap()), "AnalyseExec", "FunctionMap");
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_ConditionMap",
                () -> SerializationUtils.toJsonString(parseContext.getConditionMap()), "AnalyseExec", "ConditionMap");

    }

    /**
     * 计算维度参数 eb_dimensionparameter
     *
     * @param varValues        最终结果
     * @param varParams        变量参数
     */
    private static void executeDimParam(VarValues varValues, VarParams varParams, IModelCacheHelper modelCacheHelper) {
        Set<Long> paramIds = varParams.getParamIds();
        // Null or empty ids return early without calling setParamVals.
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        Map<Long, String> res = new HashMap<>(16);

        Long modelId = modelCacheHelper.getModelobj().getId();
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("eb_dimensionparameter", "id,model.id,dimension.number,offset,name",
                new QFilter[]{new QFilter("id", "in", paramIds)});
        maps.values().forEach(dimParam -> {
            String dimNum = dimParam.getString("dimension.number");
            // A parameter whose dimension has no page member gets no entry.
            String number = varParams.getPageDimMembers().get(dimNum);
            if (number != null) {
                // Only the BudgetPeriod dimension is shifted by the parameter's offset before the
                // member lookup.
                if ("BudgetPeriod".equals(dimNum)) {
                    number = getOffset(dimParam.getString("offset"), number, dimParam.getString("name"),
                            modelId);
                }
                Member member = modelCacheHelper.getDimension(dimNum).getMember(number);
                if (member != null) {
                    // The member's name, not its number, becomes the parameter value; numbers not
                    // found in the dimension produce no entry.
                    res.put(dimParam.getLong("id"), member.getName());
                }
            }
        });
        varValues.setParamVals(res);
    }

    private static String getOffset(String offSet, String periodNumber, String varName, Long modelid) {
        // An empty offset leaves the period number unchanged.
        if (StringUtils.isEmpty(offSet)) {
            return periodNumber;
        }
        // Integer.parseInt throws NumberFormatException if the offset text is not an integer.
        String res = TemplateVarCommonUtil.getOff(periodNumber, Integer.parseInt(offSet), modelid);
        // The helper signals an out-of-range result with the string "error", compared
        // case-insensitively, which is turned into a business exception naming the variable,
        // period and offset.
        if (res.equalsIgnoreCase("error")) {
            throw new KDBizException(ResManager.loadResFormat("期间变量【%1】选择的期间值【%2】偏移【%3】后的期间值不在当前体系的预算期间内，请调整。",
                    "AnalyzeRptWebOfficeUtil_1", "epm-eb-business", varName, periodNumber, offSet));
        }
        return res;
    }

    /**
     * 查询各数据集的多维数据
     *
     * @param parseContext 上下文
     * @param varParams    变量参数
     * @return 各数据集的多维数据
     */
    public static Map<Long, Map<MembersKey, Object>> queryOlapData(
            VarParseContext parseContext, VarParams varParams) {
        // One OLAP query is run per dataset in this map; datasets not listed get no entry in the
        // result.
        Map<Long, Map<String, Set<String>>> allDimMemberNums = parseContext.getDimMemberNums();
        Map<Long, Map<MembersKey, Object>> result = new HashMap<>(allDimMemberNums.size());
        allDimMemberNums.forEach((datasetId, dimMemberNums) -> {
            Map<MembersKey, Object> olapData = BgApplyBillUtils.getInstance().queryOlapData(parseContext.getModelCacheHelper(),
                    varParams.getModelId(), datasetId, dimMemberNums, false);
            // Results are keyed by dataset id, the key under which the execute steps look them up
            // in olapData.
            result.put(datasetId, olapData);
        });
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_allDimMemberNums",
                () -> SerializationUtils.toJsonString(allDimMemberNums), "AnalyseExec", "allDimMemberNums");
        CommonServiceHelper.handleLogBySign(AnalyseRptVarExecUtil.log, "AnalyseExec_allOlapData",
                () -> SerializationUtils.toJsonString(result), "AnalyseExec", "allOlapData");
        return result;
    }
}
