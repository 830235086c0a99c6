/*
 * Evaluates a batch of account formulas against OLAP data and returns a FormulaResult keyed by
 * formula id. executeBud parses each formula and resolves one member number for every dimension of
 * its dataset, filling missing entity, budget-period and custom-dimension members from the shared
 * parameters. It then groups formula ids by dataset and by a comma-joined member key. queryData
 * runs one OLAP query per dataset and matches each returned row's key back to the waiting formula
 * ids. Formulas that fail to parse or lack a member get an error result, and formulas with no
 * matching row get no entry at all.
 */
package kd.epm.eb.business.formula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

public class AcctFormulaExecutor {
    private static final Log log = LogFactory.getLog(AcctFormulaExecutor.class);

    /**
     * Only the "VBud" type is evaluated; any other type returns an empty map, so no formula gets a
     * result.
     */
    public static Map<String, FormulaResult> executeBatch(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam) {
        if ("VBud".equalsIgnoreCase(formulaParam.getType())) {
            return executeBud(formulaConfigs, formulaParam);
        }

        return new HashMap<>(16);
    }

    public static Map<String, FormulaResult> executeBud(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam) {
        //结果集
        Map<String, FormulaResult> result = new HashMap<>(formulaConfigs.size());
        //每个数据集上选中的维度成员
        Map<Long, Map<String, Set<String>>> dimMembersOnDataSet = new HashMap<>(16);
        //这里缓存模型维度信息
        Map<Long, IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);
        //这里缓存数据集维度信息
        Map<Long, Long> datasetMapModelId = new HashMap<>(16);
        // Dimension list per dataset, fetched once through the per-model cache helper and reused
        // by every formula on that dataset.
        Map<Long, List<Dimension>> dimLists = new HashMap<>(16);
        //每个模型上组织、期间成员是否存在
        Map<Long, Boolean> orgCheckStatus = new HashMap<>(16);
        // Per-model answers to whether the parameter's org or period member exists, kept in
        // separate maps so the two checks never overwrite each other.
        Map<Long, Boolean> periodCheckStatus = new HashMap<>(16);

        //每个数据集上公式信息
        Map<Long, Map<String, List<String>>> formulaInfoOnDataset = new HashMap<>(16);

        LogHelper logHelper = new LogHelper("execAcctFormula", log);
        logHelper.addInfoLog(String.format("formulaSize:%s,commonParam:%s", formulaConfigs.size(), SerializationUtils.toJsonString(formulaParam)));

        // The label lets a missing member in the inner dimension loop abandon only the current
        // formula.
        dataLoop:
        for (Map.Entry<String, List<String>> entry : formulaConfigs.entrySet()) {
            String formulaId = entry.getKey();
            //公式解析
            BudFormulaConfig formulaConfig = parse2Config(formulaId, entry.getValue(), formulaParam.getType(), result);
            if (formulaConfig == null) {
                continue;
            }
            //数据集
            Long datasetId = formulaConfig.getDataset().getId();
            Long modelId = formulaConfig.getModel().getId();
            // The model id is kept per dataset because the OLAP query in queryData needs both ids.
            datasetMapModelId.put(datasetId, modelId);
            //模型&数据集，维度信息
            List<Dimension> dimList = dimLists.computeIfAbsent(datasetId, id ->
                    modelCacheHelperMap.computeIfAbsent(modelId, ModelCacheContext::getOrCreate).getDimensionList(id));
            //公式指定的维度成员
            Map<String, BasedataPojo> dimMembers = formulaConfig.getDimMembers();
            Map<String, String> dimMemberNums = new HashMap<>(dimList.size());
            // The key is appended in dimension-list order, e.g. members A and B give "A,B,";
            // queryData rebuilds keys the same way from row columns, so matches need the reader's
            // columns to follow this order.
            StringBuilder membNumsB = new StringBuilder();
            for (Dimension dim : dimList) {
                BasedataPojo membInfo = dimMembers.get(dim.getNumber());
                String dimNum = dim.getNumber();
                if (membInfo == null) {
                    // The org number from the parameters is used only when that member exists in
                    // the model; the check runs once per model and is then cached.
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNum) &&
                            checkMemberExist(orgCheckStatus, modelCacheHelperMap, modelId, dimNum, formulaParam.getOrgNum())) {
                        membInfo = new BasedataPojo(0L, null, formulaParam.getOrgNum());
                    } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum) &&
                            checkMemberExist(periodCheckStatus, modelCacheHelperMap, modelId, dimNum, formulaParam.getPeriodNum())) {
                        membInfo = new BasedataPojo(0L, null, formulaParam.getPeriodNum());
                    } else if (!dim.isPreset()) {
                        //自定义维度未指定成员时，使用其空成员
                        membInfo = new BasedataPojo(0L, null, dim.getNoneNumber());
                    }
                    // Filled-in members are written back into the parsed config's own member map.
                    if (membInfo != null) {
                        dimMembers.put(dimNum, membInfo);
                    }
                }
                //维度成员不存在的错误
                if (membInfo == null || "@".equals(membInfo.getNumber())) {
                    result.put(formulaId, FormulaResult.newErrorResult(ResManager.loadResFormat("维度%1的成员不存在", "AcctFormulaExecutor_1", "epm-eb-business", dimNum)));
                    continue dataLoop;
                }
                membNumsB.append(membInfo.getNumber()).append(',');
                dimMemberNums.put(dimNum, membInfo.getNumber());

            }
            // Member sets are merged only after every dimension has resolved, so a formula that
            // jumped to dataLoop adds nothing to the query.
            Map<String, Set<String>> allDimMembNums = dimMembersOnDataSet.computeIfAbsent(datasetId, key -> new HashMap<>(16));
            dimMemberNums.forEach((dimNum, memb) -> allDimMembNums.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(memb));
            Map<String, List<String>> memberNumStrs = formulaInfoOnDataset.computeIfAbsent(datasetId, key -> new HashMap<>(16));
            List<String> keys = memberNumStrs.computeIfAbsent(membNumsB.toString(), key -> new LinkedList<>());
            keys.add(formulaId);
        }

        // The caller's input map is emptied once parsing is done.
        formulaConfigs.clear();

        if (LogSignHelper.needLog("AcctFormulaExecutor", "dimMembersOnDataSet")) {
            CommonServiceHelper.handleLog(log, "AcctFormulaExecutor-dimMembers", SerializationUtils.toJsonString(dimMembersOnDataSet));
        }
        if (LogSignHelper.needLog("AcctFormulaExecutor", "formulaInfoOnDataset")) {
            CommonServiceHelper.handleLog(log, "AcctFormulaExecutor-formulaInfo", SerializationUtils.toJsonString(formulaInfoOnDataset));
        }

        logHelper.addInfoLog("parseConfigEnd");

        // Results already holding parse or member errors are passed in, and query hits are added
        // to the same map.
        queryData(result, dimMembersOnDataSet, formulaInfoOnDataset, datasetMapModelId);

        logHelper.addInfoLog("queryDataEnd,resultSize:" + result.size());

        return result;
    }

    /**
     * Returns null on failure after storing an error result; a KDBizException keeps its own
     * message, while any other exception is logged with the raw params and gets a generic message.
     */
    private static BudFormulaConfig parse2Config(String formulaId, List<String> formulaParams, String type, Map<String, FormulaResult> resultMap) {
        BudFormulaConfig formulaConfig = null;
        try {
            formulaConfig = (BudFormulaConfig) AcctFormulaParser.parser(type, formulaParams);
        } catch (Exception e) {
            FormulaResult errorResult;
            if (e instanceof KDBizException) {
                errorResult = FormulaResult.newErrorResult(e.getMessage());
            } else {
                log.error(String.format("AcctFormulaParserError:%s", SerializationUtils.toJsonString(formulaParams)), e);
                errorResult = FormulaResult.newErrorResult(ResManager.loadKDString("公式解析出错", "AcctFormulaExecutor_2", "epm-eb-business"));
            }
            resultMap.put(formulaId, errorResult);
        }
        return formulaConfig;
    }

    private static void queryData(Map<String, FormulaResult> formulaResultMap, Map<Long, Map<String, Set<String>>> allDimMembNums,
                                  Map<Long, Map<String, List<String>>> formulaInfoOnDataset, Map<Long, Long> datasetModelMap) {
        allDimMembNums.forEach((datasetId, dimMembNums) -> {
            Map<String, List<String>> formulaInfo = formulaInfoOnDataset.get(datasetId);
            // A dataset with member sets always has formula info, since both maps are filled
            // together; this guard only skips a missing entry.
            if (formulaInfo == null) {
                return;
            }
            // Each dataset is queried once with all member numbers collected for each dimension;
            // the reader is closed by try-with-resources.
            try (BgmdOlapReader olapReader = OlapManager.getInstance().queryReader(new QueryRequest(datasetModelMap.get(datasetId), datasetId, dimMembNums), null)) {
                StringBuilder membNums = new StringBuilder();
                while (olapReader.hasNext()) {
                    // The buffer is reused for every row, so it is reset before the row's key is
                    // built.
                    membNums.setLength(0);
                    Object[] next = olapReader.next();
                    // Column 0 holds the value and the remaining columns hold member numbers in
                    // dimension order.
                    Object val = next[0];
                    for (int i = 1; i < next.length; i++) {
                        membNums.append(next[i]).append(',');
                    }
                    // The key is removed on its first match, so if a later row repeats the key it
                    // is ignored and rows matching no formula are skipped.
                    List<String> formulaIds = formulaInfo.remove(membNums.toString());
                    if (formulaIds != null) {
                        formulaIds.forEach(key -> formulaResultMap.put(key, new FormulaResult(val)));
                    }
                }
            }
        });
    }

    /**
     * Only the first call for a model performs the lookup; later calls for that model return the
     * cached answer whatever dimNum or memberNum they pass.
     */
    private static boolean checkMemberExist(Map<Long, Boolean> checkStatus, Map<Long, IModelCacheHelper> modelCacheHelperMap, Long modelId, String dimNum, String memberNum) {
        return checkStatus.computeIfAbsent(modelId, mId -> {
            IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(mId, ModelCacheContext::getOrCreate);
            Member member = modelCacheHelper.getMember(dimNum, memberNum);
            return member != null;
        });
    }
}
