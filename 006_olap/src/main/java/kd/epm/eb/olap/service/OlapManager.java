/*
 * Runs budget cube reads, rule calculations and writes for a model's dataset through one shared
 * instance. Queries resolve the model cache, check that every dataset dimension has members, and
 * stream rows from the Shrek DAO into BGCell lists. Rule calculation works out each rule's left
 * and right member ranges and splits out fixed members. It then opens an MDX connection, plus one
 * linked connection per other dataset in algoCalc, and registers each rule as a scoped member
 * expression. After one MDX query it restores locked leaf cells to stored values when every fixed
 * member is a leaf. Saves narrow the cells to writable ones and push them through a writer that
 * reports success per cell.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.ScopeBuilderImpl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; each call builds its state from the request and from the model cache
 * obtained through ModelCacheContext.
 */
public class OlapManager {

    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * Holder idiom: the JVM creates the instance only when InnerClass is first loaded, on the
     * first getInstance call, and class initialization runs once, so exactly one OlapManager
     * exists.
     */
    private static class InnerClass {
        private static OlapManager instance = new OlapManager();
    }

    public static OlapManager getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an OlapManager.
     */
    private OlapManager() {
    }

    /**
     * Reads every row of the requested slice and maps each to a BGCell using the dimension order
     * from getSelectDims; the reader is closed by try-with-resources even if mapping throws.
     */
    public List<BGCell> queryList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = getSelectDims(request, modelCache);
        List<BGCell> datas = Lists.newArrayList();
        try (BgmdOlapReader reader = queryReader(request)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Rows whose first column is null are dropped, so the result can be shorter than
                // the number of rows the reader yields.
                if (row[0] == null) {
                    continue;
                }
                BGCell cell = BGCells.of(row, selectDims);
                datas.add(cell);
            }
        }
        return datas;
    }

    /**
     * 查询去重后的结果
     *
     * @param request
     * @return
     */
    public List<BGCell> queryDistinctList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // Throws a KDBizException before any read is opened when a dataset dimension has no usable
        // members; blank member numbers are removed from the request's own sets as a side effect.
        checkDimension(request.getMemberInfo(), modelCache.getDimensionList(request.getDatasetId()));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<String> selectDims = getSelectDims(request, modelCache);
        List<BGCell> datas = Lists.newArrayList();
        OlapReadOption olapReadOption = new OlapReadOption();
        // Distinct mode with null/default exclusion is handed to the DAO; unlike queryList, rows
        // are not screened for a null first column here and are mapped with BGCells.ofDistinct.
        olapReadOption.setUseDistinct(true);
        olapReadOption.setExcludeNullOrDefault(true);

        try (BgmdOlapReader reader = BgmdShrekDao.getInstance()
                .read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(),
                        selectDims, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                BGCell cell = BGCells.ofDistinct(row, selectDims);
                datas.add(cell);
            }
        }
        return datas;
    }

    public List<BGCell> queryLeafList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = getSelectDims(request, modelCache);

        List<BGCell> datas = Lists.newArrayList();
        OlapReadOption olapReadOption = new OlapReadOption();
        // Asks the DAO to leave out dynamically calculated results so only stored values come
        // back; the null-first-column screening below still applies.
        olapReadOption.setExcludeDynamicCalcResult(true);

        try (BgmdOlapReader reader = queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                if (row[0] == null) {
                    continue;
                }
                BGCell cell = BGCells.of(row, selectDims);
                datas.add(cell);
            }
        }
        return datas;
    }

    /**
     * Overload that reads with a freshly built default OlapReadOption.
     */
    public BgmdOlapReader queryReader(QueryRequest request) {
        return queryReader(request, new OlapReadOption());
    }

    /**
     * Returns an open reader that the caller must close, as the list methods here do with
     * try-with-resources. The member check runs first, so a request missing a dimension fails
     * without touching the cube.
     */
    public BgmdOlapReader queryReader(QueryRequest request, OlapReadOption readOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        checkDimension(request.getMemberInfo(), modelCache.getDimensionList(request.getDatasetId()));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<String> selectDims = getSelectDims(request, modelCache);
        return BgmdShrekDao.getInstance()
                .read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(), selectDims, readOption);
    }

    /**
     * Calculates the request's rules on a single MDX connection scoped to the business model's
     * dimensions. Member ranges come from the first rule alone through the five-argument
     * analyzeConnectionMember, while function-referenced dimensions and rule conversion cover all
     * rules. A null view map is filled from the dataset and written back into the request, so
     * later steps see it.
     */
    public List<BGCell> singleCalc(AlgoCalcRequest request) {
        RuleDto ruleDto = request.getRules().get(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
        if (request.getViewMap() == null) {
            request.setViewMap(modelCache.getViewsByDataSet(dataSet.getId()));
        }

        List<Dimension> datasetDimList = modelCache.getDimensionList(request.getDatasetId());

        // Business-model dimensions form the key set of cubeIncludeMemberMap: each starts with an
        // empty set, analyzeConnectionMember adds query and right-hand members, and keys still
        // empty afterwards are dropped by the filter below.
        List<Dimension> bizModelDimList =
                modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(request.getDatasetId()));

        // 构建面到面关联索引结构
        Map<String, Set<String>> cubeIncludeMemberMap =
                bizModelDimList.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> new HashSet<>()));
        // Receives one QueryRequest per right-hand page item of the first rule, each naming its
        // own dataset and member ranges; their dataset ids also decide which datasets get default
        // fill-in members.
        List<QueryRequest> rightRefMemberMap = new ArrayList<>();
        List<String> needAllQueryDimension = getFunRefDim(request.getRules());
        // Every dimension named in the query or in right-hand page members must be a key of
        // cubeIncludeMemberMap, because analyzeConnectionMember calls get(k) and adds to the
        // result directly.
        analyzeConnectionMember(request, ruleDto, cubeIncludeMemberMap, rightRefMemberMap, modelCache, request.getOptions());
        cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, request.getRules());
        Map<String, Set<String>> refPropMap = getRefProp(request.getRules());

        // 生成固定成员
        List<FixMember> fixMemberList =
                AlgoCalcUtils.genFixMembers(calcDimNumber, cubeIncludeMemberMap, refPropMap, needAllQueryDimension);

        // Dimensions that became fixed are removed from cubeIncludeMemberMap so they are not also
        // used as scoped selection dimensions; fixDimSet goes to convertRule and getMemberScope
        // for the same exclusion.
        Set<String> fixDimSet = fixMemberList.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());

        cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream()
                .filter(entry -> !fixDimSet.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Keeps the business model's own dimension order, limited to dimensions that still have
        // members and are not fixed; this list drives default fill-in, the connection and the MDX
        // query.
        List<String> bizModelSelectDim = bizModelDimList.stream()
                .map(BaseCache::getNumber)
                .filter(cubeIncludeMemberMap::containsKey)
                .collect(Collectors.toList());

        // Maps dataset id to the none member of each selected business-model dimension that
        // dataset lacks, e.g. a dimension D absent from a right dataset maps to D's none member
        // there. computeIfAbsent runs the function once per id, so repeated right datasets reuse
        // the first result.
        Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>();
        fillInDefaultMap.computeIfAbsent(dataSet.getId(),
                getDefaultFillIn(modelCache, dataSet.getId(), bizModelSelectDim));
        rightRefMemberMap.forEach(right -> fillInDefaultMap
                .computeIfAbsent(right.getDatasetId(), getDefaultFillIn(modelCache, right.getDatasetId(), bizModelSelectDim)));
        // Opens the main connection with the analysed member ranges and right-hand requests; the
        // finally block below closes it on every exit.
        AlgoConnection mainAlgoConn = AlgoMdxEngine.getInstance().singleOpenConnection(modelCache, dataSet,
                request.getViewMap(), cubeIncludeMemberMap, rightRefMemberMap, fixMemberList, refPropMap,
                bizModelSelectDim, needAllQueryDimension, request.getOptions());
        Connection mainConn = mainAlgoConn.getConnection();

        try {
            // mdx查询这一步不支持固定成员为非末级。如果出现非末级要么直接报错要么在规则表达式上加上预测特征
            Set<String> datasetContainsDim = datasetDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // When a fixed member of a dataset dimension is not a leaf, NOTLEAF rules are widened
            // to LeafFeature.ALL and both data-lock steps are skipped.
            boolean fixMemberHasNotLeaf =
                    AlgoCalcUtils.fixMemberHasNotLeaf(fixMemberList, datasetContainsDim, request.getViewMap(), modelCache);

            // 注入成员公式
            MetadataAPI api = mainConn.getMetadataAPI();
            List<RuleCalcContext> convertRules =
                    convertRule(request, calcDimNumber, fixDimSet, new HashMap<>(), modelCache, fillInDefaultMap, false);
            // Each converted rule becomes a member scope plus a scoped member expression on the
            // connection's metadata; a null scope means some dimension's filtered members were
            // empty, so that rule is not registered.
            for (RuleCalcContext rule : convertRules) {
                MemberScope memberScope = getMemberScope(modelCache, fixDimSet, request.getMemberInfo(), calcDimNumber, rule, request.getOptions());
                if (memberScope == null) {
                    continue;
                }

                kd.bos.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf) {
                    leafFeature = kd.bos.algo.olap.LeafFeature.ALL;
                }
                // A scope without expressions is replaced by a default scope over the smallest
                // selected dimension; in this method a new default scope is built and added for
                // every such rule, always under the same name.
                if (CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
                    MemberScope defaultMemberScope =
                            genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimSet, calcDimNumber);
                    api.addMemberSope(defaultMemberScope);
                    api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(), rule.getMdxRight(),
                            leafFeature);
                    continue;
                }

                api.addMemberSope(memberScope);
                api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), rule.getMdxRight(),
                        leafFeature);
            }

            if (!fixMemberHasNotLeaf) {
                // 锁定的成员组合不参与计算
                putInDataLock(request, modelCache, mainConn, fixMemberList);
            }

            // The query covers the requested members, the fixed members and the business-model
            // select dimensions; cells are then mapped back using the dataset's own dimension
            // list.
            String mdxSql =
                    AlgoCalcUtils.genMdxQuerySql(modelCache, dataSet.getNumber(), request.getMemberInfo(), fixMemberList, bizModelSelectDim);
            MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, null);
            List<BGCell> cells = BGCells.of(mdxResult, fixMemberList, datasetDimList);

            if (!fixMemberHasNotLeaf) {
                // 数据锁定的末级单元格还原为原始值
                putInOldCellByDataLock(request, modelCache, cells);
            }

            return cells;
        } catch (StackOverflowError error) {
            log.error(error);
            throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat("业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s", "KDDataQueryThread_1", "epm-eb-olap", ruleDto.getNumber())));
        } finally {
            // Close failures are only logged, so they never replace the returned cells or an
            // exception already in flight.
            try {
                mainConn.close();
            } catch (OlapException e) {
                log.error("budget-olap-log : ", e);
            }
        }
    }

    /**
     * Returns a function for computeIfAbsent that ignores its key argument and uses the captured
     * datasetId; dimensions the dataset already has are skipped, so a dataset holding every
     * selected dimension yields an empty map.
     */
    private Function<Long, Map<String, Member>> getDefaultFillIn(IModelCacheHelper modelCache, Long datasetId,
                                                                 List<String> bizModelSelectDim) {
        return v -> {
            Map<String, Member> res = new HashMap<>();
            Set<String> datasetAllDims = modelCache.getDimensionMap(datasetId).keySet();
            for (String dimNumber : bizModelSelectDim) {
                if (!datasetAllDims.contains(dimNumber)) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    res.put(dimNumber, dimension.getMember(dimension.getNoneNumber()));
                }
            }
            return res;
        };
    }

    /**
     * Adds the query's members to cubeIncludeMemberMap, then for each right-hand page item of the
     * given rule adds that item's members and appends one QueryRequest describing what must be
     * read from the item's dataset. Finance-function periods and member-formula references are
     * merged inside the branch for rules with right-hand page members.
     */
    private void analyzeConnectionMember(AlgoCalcRequest request, RuleDto rule,
                                         Map<String, Set<String>> cubeIncludeMemberMap, List<QueryRequest> rightQueryRequest,
                                         IModelCacheHelper modelCache, Options options) {
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        queryInfo.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));

        Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
        if (MapUtils.isNotEmpty(rightPageMembers)) {
            for (Map.Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
                Map<String, Set<String>> rightItem = entry.getValue();

                // 记录对面需要的成员
                rightItem.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));

                // The right item is found by member key; Optional.get throws
                // NoSuchElementException when no item matches, so every page key needs a matching
                // RuleRightItemDto.
                RuleRightItemDto ruleRightItemDto =
                        ruleRightItemDtoList.stream().filter(item -> entry.getKey().equals(item.getMemberKey()))
                                .findFirst().get();

                QueryRequest queryRequest = new QueryRequest();
                rightQueryRequest.add(queryRequest);
                String memberKey = entry.getKey();
                Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                // The item's dataset is the dataset of its first account member in set iteration
                // order; an item without account members uses the request's own dataset.
                Long rDataset;
                if (CollectionUtils.isEmpty(acc)) {
                    rDataset = request.getDatasetId();
                } else {
                    rDataset = modelCache.getMember(SysDimensionEnum.Account.getNumber(), acc.iterator().next())
                            .getDatasetId();
                }

                queryRequest.setDatasetId(rDataset);
                HashMap<String, Set<String>> memberInfo = new HashMap<>();
                queryRequest.setMemberInfo(memberInfo);
                String[] dimensionNums = modelCache.getDimensionNums(rDataset);
                // Builds a complete member map for the right dataset: the item's own members take
                // precedence, then the query's members, and a dimension named by neither gets that
                // dimension's none member.
                for (String dimensionNum : dimensionNums) {
                    if (rightItem.containsKey(dimensionNum)) {
                        memberInfo.put(dimensionNum, rightItem.get(dimensionNum));
                    } else if (queryInfo.containsKey(dimensionNum)) {
                        // A period offset widens the query's periods to a range that always
                        // contains offset zero: offset 3 gives min 0 and max 3, offset -2 gives
                        // min -2 and max 0, and both bounds go to AlgoCalcUtils.calcBp.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)
                                && rule.getOffsetMap().containsKey(memberKey)) {
                            Integer offset = rule.getOffsetMap().get(memberKey);
                            Integer min = Math.min(offset, 0);
                            Integer max = Math.max(offset, 0);
                            Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                                    queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);
                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            memberInfo.put(dimensionNum, queryInfo.get(dimensionNum));
                        }

                    } else {
                        memberInfo.put(dimensionNum, Sets.newHashSet(modelCache.getDimension(dimensionNum).getNoneNumber()));
                    }
                }
            }

            // 含财务函数时，额外加载前24个期间的数据
            if (haveFinanceFun(rule)) {
                Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                        queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), -24, 0);

                cubeIncludeMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(bpSet);
                // Each right request's periods become the Guava Sets.union of its own periods and
                // the extra ones, which is an unmodifiable live view rather than a copy.
                rightQueryRequest.forEach(queryRequest -> {
                    Set<String> reqBpSet = queryRequest.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    queryRequest.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.union(reqBpSet, bpSet));
                });
            }

            // 成员公式关联成员的
            Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            if (MapUtils.isNotEmpty(calcRefMember)) {
                calcRefMember.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
            }

        }

    }

    /**
     * Calculates many rules at once across the main dataset and every other dataset referenced on
     * rule right-hand sides, each of which gets its own connection linked to the main one. Returns
     * calculated cells for the requested members, or plain stored values when there are no rules
     * and analysis is off.
     */
    public List<BGCell> algoCalc(AlgoCalcRequest request) {
        List<RuleDto> rules = request.getRules();
        if (CollectionUtils.isEmpty(rules) && !request.getOptions().getUseAnalysis()) {
            log.warn("规则为空，不计算,直接查原始数");
            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
            return queryList(req);
        }

        // Rules are deduplicated by number, a later rule replacing an earlier one with the same
        // number; the rebuilt list follows HashMap order and replaces the request's rules for
        // every later step.
        Map<String, RuleDto> ruleDtoMap = Maps.newHashMapWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            ruleDtoMap.put(rule.getNumber(), rule);
        }
        rules = Lists.newArrayList(ruleDtoMap.values());
        request.setRules(rules);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
        if (request.getViewMap() == null) {
            request.setViewMap(modelCache.getViewsByDataSet(dataSet.getId()));
        }

        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        // Only metric members with a numeric data type take part, and the filtered set replaces
        // the request's metric set in place; if every metric is non-numeric the set is empty and
        // checkDimension below throws.
        Set<String> filterSet = metricNumbers.stream()
                .filter(metricNumber -> MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype()))
                .collect(Collectors.toSet());
        queryInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);
        checkDimension(queryInfo, modelCache.getDimensionList(request.getDatasetId()));
        // 成员Map
        Map<String, Set<String>> mainMemberMap = Maps.newHashMap();
        Map<Long, Map<String, Set<String>>> rightCubeMap = Maps.newHashMap();
        // noLeafMemberNeedToLeaf maps dimension to non-leaf member to its leaf numbers;
        // analyzeConnectionMember below fills it together with mainMemberMap (copies of the
        // query's sets plus right members on the main dataset) and rightCubeMap (one member map
        // per other dataset).
        Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf = Maps.newHashMap();
        // 从规则中分析出多个任务之间成员范围
        analyzeConnectionMember(request, mainMemberMap, rightCubeMap, noLeafMemberNeedToLeaf, modelCache, request.getOptions());

        // 找到所有规则中引用的成员属性
        Map<String, Set<String>> refPropMap = getRefProp(rules);

        // 函数引用的维度
        List<String> funRefDim = getFunRefDim(rules);

        // 跳跃维度
        List<String> ignoreDim = getIgnoreDim(rules);

        // 找到需要计算的维度
        String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, rules);

        // 统计右边成员
        Map<String, Set<String>> otherCubeAllMembers = new HashMap<>(16);
        // Unions every other dataset's members per dimension, e.g. dataset 1 with D={a} and
        // dataset 2 with D={b} give D={a,b}; the result is handed to genFixMembers next to the
        // main map.
        for (Map.Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            for (Map.Entry<String, Set<String>> entry2 : value.entrySet()) {
                otherCubeAllMembers.computeIfAbsent(entry2.getKey(), v -> new HashSet<>(16)).addAll(entry2.getValue());
            }
        }

        // 生成固定成员，并从成员Map中移除固定维度
        List<FixMember> fixMembers =
                AlgoCalcUtils.genFixMembers(calcDimNumber, mainMemberMap, otherCubeAllMembers, refPropMap, funRefDim);

        // Fixed dimensions are taken out of mainMemberMap so the main connection does not also
        // expand them; fixDimension is what convertRule and getMemberScope test against.
        Set<String> fixDimension = fixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
        fixMembers.forEach(fixMember -> mainMemberMap.remove(fixMember.getDimNumber()));

        // 拆分每个视图需要计算的维度
        Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>(16);
        Map<Long, List<FixMember>> otherCubeFixMembers = new HashMap<>(16);
        // Each other dataset gets fixed members from its own member map, using the skip dimensions
        // from getIgnoreDim; those dimensions are removed from its map and recorded per dataset id
        // for convertRule.
        for (Map.Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
            Long rDateSetId = entry.getKey();
            Map<String, Set<String>> rightMemberMap = entry.getValue();
            List<FixMember> rFixMembers = AlgoCalcUtils.genFixMembers(calcDimNumber, rightMemberMap, refPropMap, ignoreDim);
            rFixMembers.forEach(fixMember -> rightMemberMap.remove(fixMember.getDimNumber()));
            otherCubeFixMembers.put(rDateSetId, rFixMembers);
            otherCubeFixDimension.put(rDateSetId, rFixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet()));
        }

        // 解析规则，得到mdx表达式
        List<RuleCalcContext> convertRules =
                convertRule(request, calcDimNumber, fixDimension, otherCubeFixDimension, modelCache, null, true);
        // 打开主视图及右视图的连接，右视图连接挂到主连接上
        List<Connection> connectionList = Lists.newArrayListWithExpectedSize(16);
        // Each opened connection is appended to connectionList right away, so the finally block
        // closes all of them even when a later open or the query fails.
        try {
            AlgoConnection mainAlgoConn =
                    AlgoMdxEngine.getInstance().openConnection(modelCache, dataSet, request.getViewMap(), mainMemberMap, noLeafMemberNeedToLeaf, null,
                            fixMembers, refPropMap, funRefDim, ignoreDim, request.getOptions());
            Connection mainConn = mainAlgoConn.getConnection();
            connectionList.add(mainConn);
            // Each right connection is opened with the main AlgoConnection passed in and then
            // registered on the main connection under its own id, which is how the main MDX
            // reaches other datasets.
            for (Map.Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
                Long rDateSetId = entry.getKey();
                Dataset rDataSet = DatasetServiceHelper.getInstance().getDataSet(rDateSetId);
                Map<String, Set<String>> rightMemberMap = entry.getValue();
                List<FixMember> rFixMembers = otherCubeFixMembers.get(rDateSetId);
                rFixMembers.forEach(fixMember -> rightMemberMap.remove(fixMember.getDimNumber()));

                AlgoConnection rConn =
                        AlgoMdxEngine.getInstance().openConnection(modelCache, rDataSet, request.getViewMap(), rightMemberMap,
                                noLeafMemberNeedToLeaf, mainAlgoConn, rFixMembers, refPropMap, funRefDim, ignoreDim, request.getOptions());
                mainConn.addLink(rConn.getConnection().getId(), rConn.getConnection());
                connectionList.add(rConn.getConnection());
            }
            // 用户选中的成员中的固定成员是否有非末级成员
            boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMembers, request.getViewMap(), modelCache);

            MetadataAPI api = mainConn.getMetadataAPI();
            // 注入成员公式
            MemberScope defaultMemberScope = null;
            // The default scope is created on first need, added to the metadata once, and then
            // shared by every later rule whose own scope has no expressions.
            for (RuleCalcContext rule : convertRules) {
                MemberScope memberScope =
                        getMemberScope(modelCache, fixDimension, request.getMemberInfo(), calcDimNumber, rule, request.getOptions());
                if (memberScope == null) {
                    continue;
                }

                kd.bos.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf) {
                    leafFeature = kd.bos.algo.olap.LeafFeature.ALL;
                }
                if (CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
                    if (defaultMemberScope == null) {
                        defaultMemberScope = genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimension, calcDimNumber);
                        api.addMemberSope(defaultMemberScope);
                    }
                    String mdxRight = rule.getMdxRight();
                    api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(), mdxRight, leafFeature);
                    continue;
                }

                api.addMemberSope(memberScope);
                String mdxRight = rule.getMdxRight();
                api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), mdxRight, leafFeature);
            }

            if (!fixMemberHasNotLeaf) {
                // 锁定的成员组合不参与计算
                putInDataLock(request, modelCache, mainConn, fixMembers);
            }

            // The dataset id looks up the cube name; the MDX query covers the metric-filtered
            // query members together with the fixed members.
            Long bizModelId = request.getDatasetId();
            String mdxCubeName = modelCache.getDataSetNumberByDataSet(bizModelId);
            String mdxSql = AlgoCalcUtils.genMdxQuerySql(modelCache, mdxCubeName, queryInfo, fixMembers);
            try {
                MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, null);

                // 获取计算结果
                List<BGCell> cells = BGCells.of(mdxResult, fixMembers, modelCache.getDimensionList(bizModelId));

                if (!fixMemberHasNotLeaf) {
                    // 数据锁定的末级单元格还原为原始值
                    putInOldCellByDataLock(request, modelCache, cells);
                }

                return cells;
            } catch (StackOverflowError error) {
                // Deeply chained rule references can exhaust the stack; the business error lists
                // the numbers of all converted rules, and split account rules appear under their
                // original rule number.
                log.error(error);
                Set<String> collect = convertRules.stream().map(v -> v.getRuleDto().getNumber()).collect(Collectors.toSet());
                throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat("业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s", "KDDataQueryThread_1", "epm-eb-olap", collect)));
            } catch (Exception e) {
                // Any other failure logs the model cache version and every connection's dimension
                // members, then rethrows the same exception.
                modelCache.logModelVersion();
                logConnectionList(connectionList);
                throw e;
            }
        } finally {
            // Each close is guarded separately and its failure only logged, so one failing
            // connection does not stop the others from being closed.
            for (Connection connection : connectionList) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (OlapException e) {
                    log.error("budget-olap-log : ", e);
                }
            }
        }
    }

    /**
     * 对数据锁定的末级单元格，用原始查询值覆盖计算结果
     *
     * @param request
     * @param modelCache
     * @param cells
     */
    private void putInOldCellByDataLock(AlgoCalcRequest request, IModelCacheHelper modelCache, List<BGCell> cells) {
        // Runs a fresh plain query over the same members to get stored values; cells are matched
        // by getKey2 over the dataset's dimensions, and for duplicate keys the first queried cell
        // is kept.
        IDataLockChecker checker = DataLockService.getInstance().getChecker(request.getModelId(), request.getDatasetId());
        QueryRequest oldReq = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(oldReq);
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell1 -> cell1.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        // Non-leaf cells keep their calculated values; a locked leaf gets its stored value, or
        // null when the plain query returned no cell for its key.
        for (BGCell cell : cells) {
            if (!isLeaf(modelCache, request.getViewMap(), cell)) {
                continue;
            }
            if (checker.isDataLock(cell.getMemberMap())) {
                String key = cell.getKey2(dimensionList);
                BGCell oldCell = oldCellMap.get(key);
                if (oldCell == null) {
                    cell.setValue(null);
                } else {
                    cell.setValue(oldCell.getValue());
                }
            }
        }
    }

    /**
     * Turns the dataset's lock cache into disabled member combinations on the connection's
     * metadata, so locked combinations do not take part in calculation; an empty cache leaves the
     * metadata untouched.
     */
    private void putInDataLock(AlgoCalcRequest request, IModelCacheHelper modelCache, Connection olapConn, List<FixMember> fixMembers) {
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache, request.getDatasetId());
        if (dataLockCache.isEmpty()) {
            return;
        }
        // 固定维度 -> 固定成员
        Map<String, FixMember> fixMemberMap = fixMembers.stream().collect(Collectors.toMap(FixMember::getDimNumber, v -> v));

        // Locks are checked over exactly these five system dimensions in this order, which is also
        // the slot order of the members array passed to isDataLock; the toMap above throws on two
        // fixed members for one dimension.
        List<String> disableCalcDimMembers = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getShortNumber(),
                SysDimensionEnum.Version.getShortNumber(), SysDimensionEnum.DataType.getShortNumber(),
                SysDimensionEnum.AuditTrail.getShortNumber(), SysDimensionEnum.Entity.getShortNumber());
        List<String> realDisableCalcDimMembers = new ArrayList<>(16);
        Map<String, Integer> dimNumberToIndex = new HashMap<>();
        Map<String, Set<String>> checkDataLockMap = new HashMap<>(16);
        // A fixed dimension contributes only its fixed member, while a free one contributes every
        // leaf of the cube dimension and is recorded with its slot index. Example: with Version
        // and DataType fixed, realDisableCalcDimMembers holds the short numbers of BudgetPeriod,
        // AuditTrail and Entity, mapped to slots 0, 3 and 4.
        for (int i = 0; i < disableCalcDimMembers.size(); i++) {
            String dimShortNumber = disableCalcDimMembers.get(i);
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByShortNumber(dimShortNumber);
            if (dimensionEnum == null) {
                // 非预置维度不处理数据锁定
                return;
            }

            LinkedHashSet<String> memberNumbers = new LinkedHashSet<>();
            if (fixMemberMap.containsKey(dimensionEnum.getNumber())) {
                FixMember fixMember = fixMemberMap.get(dimensionEnum.getNumber());
                memberNumbers.add(fixMember.getMemberNumber());
            } else {
                realDisableCalcDimMembers.add(dimShortNumber);
                dimNumberToIndex.put(dimShortNumber, i);

                DimensionImpl dimension = (DimensionImpl) olapConn.getSchemaReader().getCube().getDimension(dimShortNumber);
                Iterator<kd.bos.algo.olap.Member> iterator = dimension.leafMemberIterator();
                while (iterator.hasNext()) {
                    kd.bos.algo.olap.Member member = iterator.next();
                    String memberNumber = member.getName();
                    memberNumbers.add(memberNumber);
                }
            }
            checkDataLockMap.put(dimShortNumber, memberNumbers);
        }

        LinkedList<String[]> disableCalcMembers = new LinkedList<>();
        // Reused slot buffer for the current combination; each locked combination is copied into a
        // new array, so later iterations cannot overwrite stored entries.
        String[] members = new String[5];
        if (MapUtils.isNotEmpty(checkDataLockMap)) {
            // 目前只按这5个预置维度检查锁定
            String bpShortNumber = SysDimensionEnum.BudgetPeriod.getShortNumber();
            String versionShortNumber = SysDimensionEnum.Version.getShortNumber();
            String dtShortNumber = SysDimensionEnum.DataType.getShortNumber();
            String atShortNumber = SysDimensionEnum.AuditTrail.getShortNumber();
            String entityShortNumber = SysDimensionEnum.Entity.getShortNumber();
            Set<String> bpNumbers = checkDataLockMap.get(bpShortNumber);
            Set<String> versionNumbers = checkDataLockMap.get(versionShortNumber);
            Set<String> dataTypeNumbers = checkDataLockMap.get(dtShortNumber);
            Set<String> auditTrailNumbers = checkDataLockMap.get(atShortNumber);
            Set<String> entityNumbers = checkDataLockMap.get(entityShortNumber);
            // Nested loops enumerate the Cartesian product of the five member sets, so isDataLock
            // runs once per combination, e.g. 12 periods, 1 version, 1 data type, 2 audit trails
            // and 40 entities give 960 checks.
            for (String bpNumber : bpNumbers) {
                members[0] = bpNumber;
                for (String versionNumber : versionNumbers) {
                    members[1] = versionNumber;
                    for (String dtNumber : dataTypeNumbers) {
                        members[2] = dtNumber;
                        for (String atNumber : auditTrailNumbers) {
                            members[3] = atNumber;
                            for (String entityNumber : entityNumbers) {
                                members[4] = entityNumber;

                                if (dataLockCache.isDataLock(members)) {
                                    // Only the free dimensions are kept, in
                                    // realDisableCalcDimMembers order: in the example above a
                                    // locked combination becomes a three-element array of period,
                                    // audit trail and entity.
                                    String[] _members = new String[realDisableCalcDimMembers.size()];
                                    for (int i = 0; i < realDisableCalcDimMembers.size(); i++) {
                                        String dimNumber = realDisableCalcDimMembers.get(i);
                                        Integer index = dimNumberToIndex.get(dimNumber);
                                        _members[i] = members[index];
                                    }
                                    disableCalcMembers.add(_members);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The metadata is cast to MetadataAPIImpl to reach these setters; the free-dimension list
        // and each combination array line up position by position.
        MetadataAPIImpl metadataAPI = (MetadataAPIImpl) olapConn.getMetadataAPI();
        metadataAPI.setDisableCalcDimMembers(realDisableCalcDimMembers);
        metadataAPI.setDisableCalcMembers(disableCalcMembers);
    }

    /**
     * Writes one error log entry per connection listing, for every dimension of its cube, the
     * unique names of the default hierarchy's members followed by those in the dimension's real
     * order map; the builder is cleared before each connection.
     */
    private void logConnectionList(List<Connection> connectionList) {
        if (connectionList == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Connection connection : connectionList) {
            sb.setLength(0);
            sb.append("cubeStructure：number（")
                    .append(connection.getId())
                    .append("),structure-----");
            Cube cube = connection.getSchemaReader().getCube();
            kd.bos.algo.olap.Dimension[] dimensions = cube.getDimensions(true);
            for (kd.bos.algo.olap.Dimension dimension : dimensions) {
                sb.append("dimNum:").append(dimension.getName());
                sb.append(",mems:");
                Map<Integer, kd.bos.algo.olap.Member> realMemberMap =
                        ((DimensionImpl) dimension).getRealMapOrderToMember();
                Hierarchy defaultHierarchy = dimension.getDefaultHierarchy();
                IMemberList members = defaultHierarchy.getMembers();
                Iterator iterator = members.iterator();
                while (iterator.hasNext()) {
                    MemberImpl next = (MemberImpl) iterator.next();
                    appendMembers(sb, next);
                }
                sb.append("realMember:");
                for (Entry<Integer, kd.bos.algo.olap.Member> entry2 : realMemberMap.entrySet()) {
                    appendMembers(sb, (MemberImpl) entry2.getValue());
                }
            }
            log.error("budget-olap-log : ", sb.toString());
        }
    }

    private void appendMembers(StringBuilder sb, MemberImpl next) {
        sb.append(next.getUniqueName())
                .append(",");
    }

    /**
     * Returns the dimensions whose union of members across the main map and all right maps holds
     * more than one member, e.g. main D={a} with right D={a} leaves D out, while right D={b} would
     * include it.
     */
    private Set<String> getMultyMemberDim(Map<String, Set<String>> mainMemberMap,
                                          Map<Long, Map<String, Set<String>>> rightCubeMap) {
        Set<String> indexSet = new HashSet<>(mainMemberMap.keySet());
        for (Entry<Long, Map<String, Set<String>>> longMapEntry : rightCubeMap.entrySet()) {
            Map<String, Set<String>> value = longMapEntry.getValue();
            indexSet.addAll(value.keySet());
        }
        List<Map<String, Set<String>>> values = Lists.newLinkedList();
        values.add(mainMemberMap);
        values.addAll(rightCubeMap.values());

        Set<String> hasCollectMember = Sets.newHashSet();
        for (String index : indexSet) {
            Set<String> members = Sets.newHashSet();
            for (Map<String, Set<String>> value : values) {
                Set<String> strings = value.get(index);
                if (strings != null) {
                    members.addAll(strings);
                }
            }
            if (members.size() > 1) {
                hasCollectMember.add(index);
            }
        }
        return hasCollectMember;
    }

    /**
     * Merges each rule's dimension-to-property map into one, taking the union of properties for a
     * dimension named by several rules; rules without properties add nothing.
     */
    private Map<String, Set<String>> getRefProp(List<RuleDto> convertRules) {
        Map<String, Set<String>> allDimRefProp = Maps.newHashMapWithExpectedSize(1);
        for (RuleDto rule : convertRules) {
            Map<String, Set<String>> dimRefProp = rule.getDimRefProp();
            if (MapUtils.isNotEmpty(dimRefProp)) {
                for (Entry<String, Set<String>> entry : dimRefProp.entrySet()) {
                    allDimRefProp.computeIfAbsent(entry.getKey(), v -> new HashSet<>(1)).addAll(entry.getValue());
                }
            }
        }
        return allDimRefProp;
    }

    /**
     * Collects the function-referenced dimensions of every right item of every rule in order;
     * duplicates remain when several items name the same dimension.
     */
    private List<String> getFunRefDim(List<RuleDto> rules) {
        List<String> funRefDimList = Lists.newArrayListWithExpectedSize(1);
        for (RuleDto convertRule : rules) {
            for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
                List<String> skipDimList = ruleRightItemDto.getFunctionRefDimList();
                if (CollectionUtils.isNotEmpty(skipDimList)) {
                    funRefDimList.addAll(skipDimList);
                }
            }
        }
        return funRefDimList;
    }

    /**
     * Same traversal as getFunRefDim over each right item's skip dimensions; duplicates are kept.
     */
    private List<String> getIgnoreDim(List<RuleDto> convertRules) {
        List<String> ignoreDimList = Lists.newArrayListWithExpectedSize(1);
        for (RuleDto convertRule : convertRules) {
            for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
                List<String> skipDimList = ruleRightItemDto.getSkipDimList();
                if (CollectionUtils.isNotEmpty(skipDimList)) {
                    ignoreDimList.addAll(skipDimList);
                }
            }
        }
        return ignoreDimList;
    }

    /**
     * Builds a scope named defaultMemberScope with one expression: the queried dimension with the
     * fewest members that is neither calculated nor fixed. Example: Entity 30, Period 12 and
     * Currency 1 with Period fixed give a scope on Currency. If every queried dimension is
     * excluded the scope has no expression; the stable sort keeps map order among equal sizes.
     */
    private MemberScope genDefaultMemberScope(IModelCacheHelper modelCache, Map<String, Set<String>> memberInfo,
                                              Set<String> fixDimension, String calcDimNumber) {
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        List<Entry<String, Set<String>>> collect =
                memberInfo.entrySet().stream().sorted(Comparator.comparingInt((ToIntFunction<Entry<String, Set<String>>>) c -> c.getValue().size()))
                        .collect(Collectors.toList());
        for (Entry<String, Set<String>> entry : collect) {
            String dimNumber = entry.getKey();
            if (!calcDimNumber.equals(dimNumber) && !fixDimension.contains(dimNumber)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                String memberScope = genMemberScope(entry.getValue(), dimension);
                scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
                break;
            }

        }
        scopeBuilder.setName("defaultMemberScope");
        return scopeBuilder.build();
    }

    /**
     * Splits every rule's right-hand members between the main dataset and other datasets. Main
     * members start as copies of the query's sets, so additions here leave the request's own sets
     * unchanged.
     */
    private void analyzeConnectionMember(AlgoCalcRequest request, Map<String, Set<String>> mainMemberMap,
                                         Map<Long, Map<String, Set<String>>> rightCubeMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
                                         IModelCacheHelper modelCache, Options options) {
        // 计算成员Map，右边跟着左边走
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        Map<String, Long> viewMap = request.getViewMap();

        queryInfo.forEach((k, v) -> mainMemberMap.put(k, Sets.newHashSet(v)));

        for (RuleDto rule : request.getRules()) {
            Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
            if (MapUtils.isNotEmpty(rightPageMembers)) {
                for (Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
                    String memberKey = entry.getKey();

                    Map<String, Set<String>> rightItem = entry.getValue();

                    // The target dataset is that of the first account member in iteration order,
                    // or the main dataset when the item names no account.
                    Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                    Long rDataset;
                    if (CollectionUtils.isEmpty(acc)) {
                        // 右边没有科目默认使用主视图的数据模型
                        rDataset = request.getDatasetId();
                    } else {
                        rDataset = modelCache.getMember(SysDimensionEnum.Account.getNumber(), acc.iterator().next())
                                .getDatasetId();
                    }

                    Map<String, Set<String>> currentMemberMap;
                    // Right items on the main dataset merge into mainMemberMap; with algorithm
                    // aggregation on, each member is expanded to itself plus all its detail
                    // members, using the offset-aware lookup when the item has an offset.
                    if (rDataset.equals(request.getDatasetId())) {
                        currentMemberMap = mainMemberMap;
                        rightItem.forEach((k, v) -> {
                            // 启用算法聚合时，放入成员自身及其所有明细成员
                            if (options != null && BooleanUtils.isTrue(options.getUseAlgoAgg())) {
                                for (String s : v) {
                                    mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet()).addAll(getAllLeafMemberAndSelf(modelCache, k,
                                            s, viewMap, rule.getOffsetMap().containsKey(memberKey)));
                                }
                            } else {
                                mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet()).addAll(v);
                            }
                        });
                    } else {
                        // For another dataset the item's members go into needPutInMap, and each
                        // remaining dimension of that dataset follows the main selection; the
                        // first item for a dataset becomes its map, later ones are merged set by
                        // set, which expects each key to exist already in the stored map.
                        currentMemberMap = rightCubeMap.get(rDataset);
                        Map<String, Set<String>> needPutInMap = new HashMap<>();
                        String[] dimensionNums = modelCache.getDimensionNums(rDataset);
                        rightItem.forEach((k, v) -> {
                            // 启用算法聚合时，放入成员自身及其所有明细成员
                            if (options != null && BooleanUtils.isTrue(options.getUseAlgoAgg())) {
                                for (String s : v) {
                                    mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet()).addAll(getAllLeafMemberAndSelf(modelCache, k,
                                            s, viewMap, rule.getOffsetMap().containsKey(memberKey)));
                                }
                            } else {
                                needPutInMap.computeIfAbsent(k, val -> Sets.newHashSet()).addAll(v);
                            }
                        });

                        for (String dimensionNum : dimensionNums) {
                            if (!needPutInMap.containsKey(dimensionNum)) {
                                // 跟左边走
                                Set<String> mainSelect = mainMemberMap.get(dimensionNum);
                                if (mainSelect == null) {
                                    // 主视图未选该维度时，用维度编码作为成员
                                    needPutInMap.put(dimensionNum, Sets.newHashSet(dimensionNum));
                                } else {
                                    needPutInMap.put(dimensionNum, mainSelect);
                                }
                            }
                        }
                        if (currentMemberMap == null) {
                            rightCubeMap.put(rDataset, needPutInMap);
                            currentMemberMap = needPutInMap;
                        } else {
                            // 合并成员
                            for (Entry<String, Set<String>> entry2 : needPutInMap.entrySet()) {
                                currentMemberMap.get(entry2.getKey()).addAll(entry2.getValue());
                            }
                        }
                    }

                    // 偏移需要把偏移的成员算进去
                    if (rule.getOffsetMap().containsKey(memberKey)) {
                        // The period range uses the smallest and largest offset of the whole rule,
                        // not just this item: offsets {-1, 2} give min -1 and max 2, and calcBp
                        // widens the queried periods by that range in the target map.
                        Integer min = rule.getOffsetMap().values().stream()
                                .min(Comparator.comparingInt(Integer::intValue)).get();
                        Integer max = rule.getOffsetMap().values().stream()
                                .max(Comparator.comparingInt(Integer::intValue)).get();
                        Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                                queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);

                        currentMemberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), v -> Sets.newHashSet())
                                .addAll(bpSet);
                        // 记录右侧非末级成员需要展开的末级成员
                        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(rDataset);

                        // Each non-leaf member of the item is mapped, per dimension, to its leaf
                        // numbers in the target dataset's view; members already recorded are
                        // skipped and members not found in the view are ignored.
                        for (Entry<String, Set<String>> entry1 : rightItem.entrySet()) {
                            String dimNumber = entry1.getKey();
                            Set<String> memNumberSet = entry1.getValue();
                            Map<String, List<String>> dimNeedToLeafMap = noLeafMemberNeedToLeaf.get(dimNumber);
                            for (String memNumber : memNumberSet) {
                                if (dimNeedToLeafMap != null && dimNeedToLeafMap.containsKey(memNumber)) {
                                    continue;
                                }

                                Long viewId = viewsByDataSet.get(dimNumber);
                                Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                                if (member != null && !member.isLeaf()) {
                                    if (dimNeedToLeafMap == null) {
                                        dimNeedToLeafMap = new HashMap<>(16);
                                        noLeafMemberNeedToLeaf.put(dimNumber, dimNeedToLeafMap);
                                    }
                                    dimNeedToLeafMap.put(member.getNumber(), modelCache.getLeafOfNumbers(member));
                                }
                            }
                        }
                    }
                }
            }

            // Any rule with a finance function widens mainMemberMap's periods by the range -24..0,
            // independent of its right-hand items.
            if (haveFinanceFun(rule)) {
                Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                        queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), -24, 0);
                mainMemberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), v -> Sets.newHashSet())
                        .addAll(bpSet);
            }

            // 合并成员公式关联的
            Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            // Member-formula references are added to existing main entries, so each referenced
            // dimension must already be a key of mainMemberMap.
            if (MapUtils.isNotEmpty(calcRefMember)) {
                for (Entry<String, Set<String>> entry : calcRefMember.entrySet()) {
                    mainMemberMap.get(entry.getKey()).addAll(entry.getValue());
                }
            }
        }
    }

    /**
     * True when any of the rule's functions is one of the three recognition functions named below;
     * a null or empty function list gives false.
     */
    private boolean haveFinanceFun(RuleDto rule) {
        if (rule.getFunctions() == null || rule.getFunctions().isEmpty()) {
            return false;
        }
        for (RuleFunction function : rule.getFunctions()) {
            if ("RecognitionP".equals(function.getFunctionName()) || "RecognitionPC".equals(function.getFunctionName()) ||
                    "RecognitionSP".equals(function.getFunctionName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the detail members found for the member in the view given by viewMap, always
     * together with the member itself; the offset case uses getMemberIncludeCosmic, the other
     * getMember, both with the ALL_DETAIL_INCLUDE range.
     */
    private Set<String> getAllLeafMemberAndSelf(IModelCacheHelper modelCache, String dimNumber, String memNumber,
                                                Map<String, Long> viewMap, boolean hasOffset) {

        Long viewId = viewMap.get(dimNumber);
        List<Member> detailChildren;
        if (hasOffset) {
            detailChildren = modelCache.getMemberIncludeCosmic(dimNumber, viewId, memNumber,
                    RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        } else {
            detailChildren = modelCache.getMember(dimNumber, viewId, memNumber, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        }

        Set<String> memNumberSet = detailChildren.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        memNumberSet.add(memNumber);
        return memNumberSet;
    }

    /**
     * Converts each rule formula into left and right MDX strings through one Environment
     * reconfigured per rule, so a setting from an earlier rule stays unless overwritten.
     * singleCalc passes an empty otherCubeFixDimension with a fill-in map and needLink false;
     * algoCalc passes per-dataset fixed dimensions, null fill-in and true.
     */
    private List<RuleCalcContext> convertRule(AlgoCalcRequest request, String calcDimNumber, Set<String> fixDimension,
                                              Map<Long, Set<String>> otherCubeFixDimension, IModelCacheHelper modelCache,
                                              Map<Long, Map<String, Member>> fillInDefaultMap, boolean needLink) {
        Set<String> calcMemberSet = request.getMemberInfo().get(calcDimNumber);
        Environment env = new Environment();
        env.setBizModelId(request.getDatasetId());
        env.setCalcDimNumber(calcDimNumber);
        env.setModelCache(modelCache);
        env.setFixDimension(fixDimension);
        env.setAnalyzeViewMap(request.getViewMap());
        env.setOtherCubeFixDimension(otherCubeFixDimension);
        env.setFillInDefaultMap(fillInDefaultMap);
        env.setNeedLink(needLink);
        List<RuleCalcContext> ruleList = Lists.newArrayListWithExpectedSize(request.getRules().size());
        for (RuleDto ruleDto : request.getRules()) {
            env.setRuleDto(ruleDto);
            // 主体维度
            Long mainDimensionId = ruleDto.getMainDimensionId();
            String mainDimNumber = modelCache.getDimension(mainDimensionId).getNumber();

            env.setMainDimNumber(mainDimNumber);
            env.setLeftMembers(ruleDto.getLeftMembers());
            List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
            // Right items are keyed by member key and functions by function key; toMap throws
            // IllegalStateException if either key repeats within one rule.
            Map<String, RuleRightItemDto> ruleRightItemDtoMap =
                    ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
            env.setRuleRightItemDtoMap(ruleRightItemDtoMap);

            List<RuleFunction> functions = ruleDto.getFunctions();
            Map<String, RuleFunction> functionMap =
                    functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
            HashMap<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);

            // Nested functions kept in a function's values are added to the map as well,
            // recursively, so the expressions can resolve them by key.
            for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
                RuleFunction value = entry.getValue();
                putInChildFun(newFunctionMap, value);
            }

            env.setFunctionMap(newFunctionMap);

            // The formula must parse to a BinaryExpr whose left side is an MdxMemberExpr; the
            // casts throw ClassCastException otherwise.
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());

            parse2RPN.parse();
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftMdx(env);
            String rightMdx = binaryExpr.getRight().toMdx(env);
            boolean rightHasNumber = binaryExpr.getRight().checkRightHasNumber();
            // When accounts are calculated but the rule's main dimension differs, the rule is
            // split into one context per account shared by the query and the rule's left side.
            // Each replaces ${account} in both MDX strings with that account's MDX path and is
            // numbered rule+cvt+index, e.g. R1cvt0 and R1cvt1; no shared account yields no
            // context.
            if (SysDimensionEnum.Account.getNumber().equals(calcDimNumber) && !mainDimNumber.equals(calcDimNumber)) {
                // 这个公式的科目成员如果和主视图的科目成员有交集，则拆分公式
                Set<String> ruleCalcMembers = ruleDto.getLeftMembers().get(calcDimNumber);

                // 交集
                Set<String> tempSet = Sets.intersection(calcMemberSet, ruleCalcMembers);
                int index = 0;
                final String conPre = "cvt";
                for (String tempMember : tempSet) {
                    String mdxString = getMdxString(modelCache, calcDimNumber, tempMember);
                    RuleDto obj = new RuleDto();
                    try {
                        BeanUtils.copyProperties(obj, ruleDto);
                    } catch (Exception e) {
                        log.error("对象复制异常", e);
                    }
                    String number = obj.getNumber() + conPre + index++;
                    String mdxLeft = StringUtils.replace(leftMdx, "${account}", mdxString);
                    String mdxRight = StringUtils.replace(rightMdx, "${account}", mdxString);
                    ruleList.add(new RuleCalcContext(ruleDto, number, mdxLeft, mdxRight, rightHasNumber));
                }
            } else {
                ruleList.add(new RuleCalcContext(ruleDto, ruleDto.getNumber(), leftMdx, rightMdx, rightHasNumber));
            }
        }
        return ruleList;
    }

    /**
     * Only functions whose values contain childIsFun are expanded; non-empty dimmember and
     * dimmemberrange values are parsed as function JSON, stored under their own keys (replacing an
     * equal key) and expanded in turn, so nesting of any depth ends up flat in the map.
     */
    private void putInChildFun(HashMap<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {

        Map<String, Object> allValues = ruleFunction.getAllValues();
        if (allValues.containsKey("childIsFun")) {
            String funStr = (String) allValues.get("dimmember");
            if (StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
            String funStr2 = (String) allValues.get("dimmemberrange");
            if (StringUtils.isNotEmpty(funStr2)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr2);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
        }
    }

    /**
     * Builds the dimension head, a '.', and the member's long number converted by
     * MemberServiceHelper.getMdx; the member is looked up without a view.
     */
    private String getMdxString(IModelCacheHelper modelCache, String calcDimNumber, String calcMember) {
        Dimension dimension = modelCache.getDimension(calcDimNumber);
        String dimHeadStr = OlapUtils.handlerDimShortNum(dimension.getShortNumber());
        Member member = modelCache.getMember(calcDimNumber, calcMember);

        String mdxLongNumber = MemberServiceHelper.getMdx(member.getLongNumber());
        return dimHeadStr + '.' + mdxLongNumber;
    }

    /**
     * Saves with a freshly built default OlapWriteOption.
     */
    public List<BGCell> saveList(SaveRequest request) {
        return saveList(request, new OlapWriteOption());
    }

    /**
     * Validates the cells against the dataset's dimensions, drops cells that may not be written
     * and writes the rest, returning only the cells the writer accepted. The finally block clears
     * the save data context on every exit, including the early returns.
     */
    public List<BGCell> saveList(SaveRequest request, OlapWriteOption writeOption) {
        try {
            List<BGCell> datas = request.getDatas();
            // A null or empty list is returned unchanged before the model cache is touched.
            if (CollectionUtils.isEmpty(datas)) {
                log.warn("保存的数据为空");
                return datas;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            // Only the first cell's dimensions are checked against the dataset here; the other
            // cells are not checked.
            BGCell luckyCell = datas.get(0);
            List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
            checkDimension(luckyCell.getMemberMap().keySet(), dimensionList);
            log.info(luckyCell.toString());

            // 过滤掉不可回写的非末级单元格
            if (writeOption.isSaveUnAggData()) {
                // Both filters read request.getDatas(): with saveUnAggData, cells whose metric
                // does not aggregate are kept even if non-leaf, otherwise only cells that pass
                // isLeaf remain.
                datas = filterUnAgg(request, modelCache);
            } else {
                datas = filterLeaf(request, modelCache);
            }
            if (CollectionUtils.isEmpty(datas)) {
                log.warn("保存的数据为空");
                return datas;
            }
            List<String> writeDims =
                    dimensionList.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toList());
            // The lock cache is loaded only when the write option asks for lock validation;
            // otherwise null goes to the writer.
            IBgmdDataLockCache dataLockCache = null;
            if (writeOption.isValidDataLock()) {
                dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache, request.getDatasetId());
            }
            List<BGCell> saveList = Lists.newArrayListWithExpectedSize(datas.size());//保存所有保存成功的cell
            // addValue reports per cell whether it was written, and the writer is closed by
            // try-with-resources after the loop.
            try (BgmdOlapWriter writer =
                         BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
                                 writeDims, dataLockCache, request.getFixMemberList(), writeOption)) {
                for (BGCell cell : datas) {
                    boolean saveSuccess = writer.addValue(cell);
                    if (saveSuccess) {
                        saveList.add(cell);
                    }
                }
            }
            return saveList;
        } finally {
            OlapContext.clearSaveDataContext();
        }
    }

    /**
     * Returns an open writer for all dataset dimensions with the dataset's lock cache always
     * loaded; the caller adds cells and closes it, and no dimension check or leaf filtering
     * happens here.
     */
    public BgmdOlapWriter saveWriter(SaveRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        List<String> writeDims =
                dimensionList.stream()
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toList());

        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCache, request.getDatasetId());
        return BgmdShrekDao.getInstance()
                .save(modelCache, AlgoCalcUtils.getCubeNumber(request.getDatasetId()), writeDims,
                        dataLockCache, request.getFixMemberList());
    }

    /**
     * Requires, for every dataset dimension, a non-null member set that still has an entry after
     * blank numbers are removed from the caller's set; keys outside the dataset are ignored.
     */
    public void checkDimension(Map<String, Set<String>> dimMemberMap, List<Dimension> dimensions) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                throw new KDBizException(ResManager.loadResFormat("用户无 %1 维度成员的权限或者被维度成员关系限制，请联系管理员。", "AbstractOlapServiceCaller_14", "epm-eb-mservice", dim.getName(), dim.getNumber()));
            }
            // An unmodifiable set throws UnsupportedOperationException from removeIf; the cleanup
            // is then skipped and the emptiness check runs on the original contents.
            try {
                members.removeIf(StringUtils::isEmpty);
            } catch (UnsupportedOperationException e) {
            }
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadResFormat("用户无 %1 维度成员的权限或者被维度成员关系限制，请联系管理员。", "AbstractOlapServiceCaller_14", "epm-eb-mservice", dim.getName(), dim.getNumber()));
            }
        }
    }

    /**
     * Same test as checkDimension without throwing: returns true as soon as a dimension is missing
     * or empty, false when every dimension passes.
     */
    public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> dimMemberMap) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                return true;
            }
            try {
                members.removeIf(StringUtils::isEmpty);
            } catch (UnsupportedOperationException e) {
            }
            if (CollectionUtils.isEmpty(members)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only checks that each dataset dimension number appears among the given keys; member values
     * are not inspected.
     */
    private void checkDimension(Collection<String> dimList, List<Dimension> dimensions) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            boolean contains = dimList.contains(dimNumber);
            if (!contains) {
                throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少维度(%1)", "AbstractOlapServiceCaller_9", "epm-eb-mservice", dim.getName(), dim.getNumber()));
            }
        }
    }

    /**
     * Builds the scope a rule's formula applies to, one expression per queried dimension that is
     * neither calculated nor fixed, named after the rule context. Returns null when a dimension's
     * filtered members are empty, which makes callers skip the rule.
     */
    private MemberScope getMemberScope(IModelCacheHelper modelCache, Set<String> fixDimension,
                                       Map<String, Set<String>> queryInfo, String calcDimNumber, RuleCalcContext ruleCalcContext, Options options) {
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        Map<String, Set<String>> leftMembers = ruleCalcContext.getRuleDto().getLeftMembers();

        Map<String, Set<String>> unionRightMembers = ruleCalcContext.getRuleDto().getUnionPageRightMembers();
        boolean hasOffset = MapUtils.isNotEmpty(ruleCalcContext.getRuleDto().getOffsetMap());
        for (Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            if (!calcDimNumber.equals(dimNumber) && !fixDimension.contains(dimNumber)) {
                Set<String> leftMember = leftMembers.get(dimNumber);
                Set<String> rightMember = unionRightMembers.get(dimNumber);
                Set<String> queryMember = entry.getValue();
                // 如果右边选择的是成员选择器的成员，则也需要做一次交集

                // 如果公式右边选择的是某个或者几个成员，而且这几个成员在左边并不存在，那么交集得到的结果就是空
                Set<String> filteredMember;
                // When the right side contains a number, names members of this dimension, or this
                // is the period dimension of an offset rule, the scope is left∩query, or all query
                // members if the left side is silent. Example: left {A,B}, query {B,C} gives {B};
                // left {A}, query {C} gives an empty set and null.
                if (ruleCalcContext.isRightHasNumber() || CollectionUtils.isNotEmpty(rightMember)
                        || (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset)) {
                    if (CollectionUtils.isEmpty(leftMember)) {
                        filteredMember = queryMember;
                    } else {
                        filteredMember = Sets.intersection(leftMember, queryMember);
                    }
                } else {
                    // Otherwise onlyCalc skips the dimension, as does a dimension the left side
                    // does not restrict; a restricting left side is intersected with the query
                    // members.
                    if (options.getOnlyCalc()) {
                        continue;
                    }
                    // 组成笛卡尔积公式
                    if (CollectionUtils.isEmpty(leftMember)) {
                        continue;
                    }
                    filteredMember = Sets.intersection(leftMember, queryMember);
                }
                if (CollectionUtils.isEmpty(filteredMember)) {
                    return null;
                }
                Dimension dimension = modelCache.getDimension(dimNumber);
                String memberScope = genMemberScope(filteredMember, dimension);
                scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
            }
        }
        scopeBuilder.setName(ruleCalcContext.getNumber());
        return scopeBuilder.build();
    }

    /**
     * Writes an MDX set of backtick-quoted short-number->member pairs and overwrites the trailing
     * comma with the closing brace, e.g. short number X with members a and b gives
     * {`X`->`a`,`X`->`b`} in set iteration order.
     */
    private String genMemberScope(Set<String> filteredMember, Dimension dimension) {
        StringBuilder mdxStr = new StringBuilder();
        mdxStr.append('{');
        for (String number : filteredMember) {
            mdxStr.append("`").append(dimension.getShortNumber()).append("`")
                    .append("->")
                    .append("`").append(number).append("`")
                    .append(',');
        }
        mdxStr.setCharAt(mdxStr.length() - 1, '}');
        return mdxStr.toString();
    }

    /**
     * Cells whose metric aggregates are kept only if isLeaf holds; cells with a non-aggregating
     * metric are kept as they are. The metric member is looked up without a view.
     */
    public List<BGCell> filterUnAgg(SaveRequest request, IModelCacheHelper modelCache) {
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        for (BGCell cell : datas) {
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metMemberNumber);

            if (metMember.hasAgg()) {
                boolean isLeaf = isLeaf(modelCache, viewMap, cell);
                if (isLeaf) {
                    cells.add(cell);
                }
            } else {
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Returns, in input order, the cells that fail isLeaf, i.e. those with a non-leaf or analysis
     * member outside the sandbox dimension.
     */
    public List<BGCell> filterUnLeaf(SaveRequest request, IModelCacheHelper modelCache) {
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        for (BGCell cell : datas) {
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metMemberNumber);
            boolean isLeaf = isLeaf(modelCache, viewMap, cell);
            if (!isLeaf) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Keeps only the cells for which isLeaf holds, preserving input order.
     */
    private List<BGCell> filterLeaf(SaveRequest request, IModelCacheHelper modelCache) {
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        for (BGCell cell : datas) {
            boolean isLeaf = isLeaf(modelCache, viewMap, cell);
            if (isLeaf) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * 判断单元格各维度成员是否都为末级且非分析成员（沙盘维度除外）
     *
     * @param modelCache
     * @param viewMap
     * @param cell
     * @return
     */
    private boolean isLeaf(IModelCacheHelper modelCache, Map<String, Long> viewMap, BGCell cell) {
        boolean isLeaf = true;
        for (Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            if (SysDimensionEnum.Sandbox.getNumber().equals(dimNumber)) {
                continue;
            }
            // A member missing from its view throws a KDBizException naming it, so unknown members
            // stop the caller instead of being filtered; the loop stops at the first non-leaf or
            // analysis member.
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("成员不存在[%1]:", "", "", "", entry.getValue()));
            }
            if (!member.isLeaf() || member.isAnalyzeMember()) {
                isLeaf = false;
                break;
            }
        }
        return isLeaf;
    }

    /**
     * Defaults to all dataset dimension numbers; Arrays.asList gives a fixed-size list, so callers
     * must not add to or remove from it.
     */
    private List<String> getSelectDims(QueryRequest request, IModelCacheHelper modelCache) {
        if (CollectionUtils.isEmpty(request.getSelectDims())) {
            return Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
        } else {
            return request.getSelectDims();
        }
    }

}
