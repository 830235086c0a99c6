/*
 * Runs a budget rule calculation over a member scope and persists the outcome, then returns either
 * all computed cells or only the changed ones. doService first ensures a save-data context exists,
 * then chooses a path. A single rule that CheckRuleSimpleUtils accepts is turned into MDX and
 * computed inside the store through BgmdShrekDao. Other rules are computed through OlapManager,
 * compared with stored values, and only the differences are saved, either to the main store, with
 * non-leaf filtering, or to an analysis sandbox. When the check reports AllDataLock, nothing is
 * computed. Options are set through the setters before doService, and the result is kept in
 * bgCells until doService returns it.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.strategy.ReturnChangeDataStrategy;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;

/**
 * 保存、单规则计算、单规则shrek计算、olap多规则计算
 */
public class CalcBizTemplate {

    private static final Log log = LogFactory.getLog(CalcBizTemplate.class);
    /**
     * 计算选项
     */
    private OlapCalcOption calcOption;
    /**
     * Passed to saveList by compareSave and compareSaveUnLeaf; compareSaveForAnalysis saves
     * without it. setWriteOption replaces it.
     */
    private OlapWriteOption writeOption;

    /**
     * 执行结果
     * 可修改，不可为null
     */
    List<BGCell> bgCells;
    /**
     * log
     */
    private Stats stats;

    /**
     * Each call builds a separate template with its own default options, so settings made on one
     * instance do not affect another.
     */
    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    private CalcBizTemplate() {
        this.calcOption = new OlapCalcOption();
        this.writeOption = new OlapWriteOption();
        // Starts empty, so doService returns an empty list when no strategy writes a result: all
        // data locked, no rule in scope, or a leaf rule with no leaf scope.
        this.bgCells = Collections.emptyList();
        this.stats = new Stats("CalcBizTemplate");
    }

    /**
     * Order is fixed: context setup, strategy choice, calculation and save, then stats logging.
     * afterDoService runs even when the calculation is skipped.
     */
    public final List<BGCell> doService(AlgoCalcRequest request) {
        log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));
        beforeDoService();

        CheckResult checkResult;
        // Analysis mode bypasses the simple-rule check and always takes the algo path, which then
        // saves to the sandbox through compareSaveForAnalysis.
        if (request.getOptions().getUseAnalysis()) {
            checkResult = CheckResult.AlgoCalc;
        } else {
            checkResult = checkRuleSimple(request);
        }

        if (CheckResult.AllDataLock != checkResult) {
            if (CheckResult.OlapCalc == checkResult) {
                olapCalcStrategy(request);
            } else {
                algoCalcStrategy(request);
            }
        }
        afterDoService();
        return bgCells;
    }

    /**
     * algo计算策略
     * @param request AlgoCalcRequest
     */
    private void algoCalcStrategy(AlgoCalcRequest request) {
        Stats.StatItem algoCalc = stats.createStatItem("algoCalc");
        // When calcNotLeafRule is off, rules are filtered with LEAF; when it is on, they are
        // filtered with no leaf restriction.
        if (request.getOptions().getNeedFilterRule()) {
            List<RuleDto> ruleDtos;
            if (calcOption.isCalcNotLeafRule()) {
                ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), request.getRules(), null);
            } else {
                ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), request.getRules(), LeafFeature.LEAF);
            }
            // No rule matches the scope, so the method returns before any calculation or save, and
            // bgCells keeps its previous (empty) value.
            if (ruleDtos.isEmpty()) {
                algoCalc.appendAndClose("rule is not in scope.");
                return;
            }
            // Replaces the rule list on the caller's request object, so the filtered rules are
            // also what algoCalc sees.
            request.setRules(ruleDtos);
        }
        bgCells = algoCalc(request);
        algoCalc.close();

        Stats.StatItem save = stats.createStatItem("save");
        List<BGCell> changeCells;
        // Analysis takes precedence over the non-leaf option; only when both are off does the
        // plain compare-and-save run.
        if (request.getOptions().getUseAnalysis()) {
            changeCells = compareSaveForAnalysis(request, bgCells);
        } else if (calcOption.isCalcNotLeafRule()) {
            changeCells = compareSaveUnLeaf(request, bgCells);
        } else {
            changeCells = compareSave(request, bgCells);
        }
        // Without this flag, bgCells keeps every computed cell, even though only the differences
        // were saved.
        if (calcOption.isReturnChangeData()) {
            bgCells = changeCells;
        }
        save.close();
    }

    /**
     * 日志
     */
    private void afterDoService() {
        // Samples only the first result cell, and writes the text "null" for an empty result.
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}"
                , bgCells.size()
                , bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
    }

    /**
     * olap计算策略
     * @param request AlgoCalcRequest
     */
    private void olapCalcStrategy(AlgoCalcRequest request) {
        Stats.StatItem shrekCalc = stats.createStatItem("shrekCalc");
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Only the first rule is read. This path is reached only when checkRuleSimple returned
        // OlapCalc, which requires exactly one rule. The comparison uses
        // kd.bos.algo.olap.LeafFeature, not the imported LeafFeature.
        if (request.getRules().get(0).getLeafFeature() == kd.bos.algo.olap.LeafFeature.LEAF) {
            memberInfo = filterLeafScope(memberInfo, request.getDatasetId(), ModelCacheContext.getOrCreate(request.getModelId()));
        }
        // filterLeafScope returns null when some dimension has no leaf member, so a leaf rule has
        // no cells to write.
        if (memberInfo == null) {
            shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
            return;
        }
        ReturnChangeDataStrategy returnChangeDataStrategy = new ReturnChangeDataStrategy(calcOption.isReturnChangeData());
        // queryBefore runs on the filtered scope before shrekCalc, and getChangeData runs after
        // it, so the strategy covers the scope on both sides of the calculation.
        returnChangeDataStrategy.queryBefore(new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo));

        ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request.getDatasetId(),
                memberInfo, request.getRules().get(0), true);
        shrekCalc(shrekCalcRequest);

        bgCells = returnChangeDataStrategy.getChangeData();
        shrekCalc.close();
    }

    private void beforeDoService() {
        // A context set earlier by the caller is kept. Only a missing one is created, tagged with
        // the BizRule audit event.
        if(OlapContext.getSaveDataContext() == null){
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
        }
    }

    /**
     * Keeps, per dimension, only members whose cached Member is a leaf. For example, {Entity: {A,
     * A1}}, where A is a parent and A1 a leaf, gives {Entity: {A1}}. If any dimension ends up with
     * no leaves, it returns null at once instead of a partial map. An empty scope yields an empty
     * map, not null.
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope
            , Long dataSetId, IModelCacheHelper modelCache) {

        Map<String, Set<String>> leafScope = new HashMap<>(16);
        // A dimension missing from this map is looked up with a null view id.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());

            for (String memberNumber : members) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            if (!leafMembers.isEmpty()) {
                leafScope.put(dimNumber, leafMembers);
            } else {
                return null;
            }
        }
        return leafScope;
    }


    /**
     * 规则计算不落底
     * @param request AlgoCalcRequest
     * @param cells List<BGCell>
     * @return List<BGCell>
     */
    private List<BGCell> compareSaveUnLeaf(AlgoCalcRequest request, List<BGCell> cells) {
        // Same compare-and-save as compareSave, except that the changed cells pass through
        // filterUnLeaf before saving.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        LinkedList<BGCell> changeCells = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);

        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        List<BGCell> bgCells = OlapManager
                .getInstance()
                .filterUnLeaf(saveRequest, modelCache);

        // The filtered list replaces the unfiltered change list on the same request before saving.
        saveRequest.setDatas(bgCells);
        return OlapManager.getInstance()
                .saveList(saveRequest, writeOption);
    }

    private CheckResult checkRuleSimple(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        IDataLockChecker checker = DataLockService.getInstance().getChecker(request.getModelId(), request.getDatasetId());

        // Zero rules or several rules always go to the algo path; only a single rule is checked
        // for the in-store calculation or for data locks.
        if (request.getRules().size() != 1) {
            return CheckResult.AlgoCalc;
        }
        RuleDto ruleDto = request.getRules().get(0);
        return CheckRuleSimpleUtils
                .check(modelCache, ruleDto, request.getMemberInfo(), checker,calcOption.isCalcNotLeafRule());
    }

    private void shrekCalc(ShrekCalcRequest request) {
        RuleDto ruleDto = request.getRule();
        // The formula must parse to a left = right BinaryExpr, and its left side must be an
        // MdxMemberExpr; otherwise the casts below throw ClassCastException.
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        //表达式框架(包含左=表达式)
        BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
        //模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        //规则主维度
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        //右边表达式函数记录表
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Member keys must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream()
                .collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));

        Environment env = new Environment();
        env.setRuleDto(ruleDto);
        env.setBizModelId(request.getDatasetId());
        env.setMainDimNumber(dimension.getNumber());
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
        env.setModelCache(modelCache);
        //根据表达式生产mdx
        String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);
        String rightMdx = binaryExpr.getRight().toShrekString(env);
        //目标系统多维数据集编码
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        //mdx格式
        List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Builds the calculation range per scope dimension. For a dimension that the rule's left
        // side names, it keeps the intersection; for any other dimension, it keeps the whole
        // scope. Example: scope Account {a, b, c} and left side {b, d} give {b}. A left side of
        // {d} gives an empty set, and the method returns without calling the store.
        Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
            if (leftSet == null) {
                calcInfos.put(entry.getKey(), entry.getValue());
            } else {
                HashSet<String> strings = new HashSet<>(leftSet);
                strings.retainAll(entry.getValue());
                if (strings.isEmpty()) {
                    //某维度（比如某几个卡维度）没有交集，则直接跳过。
                    return;
                }
                calcInfos.put(entry.getKey(), strings);
            }
        }
        // Any failure is logged and rethrown as KDBizException carrying the rule number and the
        // message; the original exception is not attached as the cause.
        try {
            BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber
                    , dimension.getNumber(), calcInfos
                    , rules, request.isAddLog());

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("规则[%1]执行失败[%2],请联系管理员处理。", "", ""
                    , ruleDto.getNumber(), e.getMessage()));
        }
    }

    private List<BGCell> algoCalc(AlgoCalcRequest request) {
        // Exactly one rule uses singleCalc; zero or several rules go to algoCalc.
        if (request.getRules().size() == 1) {
            //单规则算法
            return OlapManager.getInstance().singleCalc(request);
        }
        return OlapManager.getInstance().algoCalc(request);
    }


    /**
     * Reads the stored cells for the scope, keeps the cells that getChangeCell reports as
     * different from the computed ones, and saves only those with writeOption. The saveList result
     * is the change data.
     */
    private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        LinkedList<BGCell> changeCells = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        return OlapManager.getInstance().saveList(saveRequest, writeOption);
    }
    
    /**
     * analysis规则计算不直接落库,结果落沙盘
     * @param request request
     */
    private List<BGCell> compareSaveForAnalysis(AlgoCalcRequest request, List<BGCell> cells) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());

        // 清空analysis上下文，计算实验值时需要计算主库值
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        // With the analysis context cleared, the next queryList reads main-store values instead of
        // sandbox values.
        OlapContext.clearAnalysisContext();
        // 查询主库值
        QueryRequest baseReq = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> baseCells = OlapManager.getInstance().queryList(baseReq);

        // 得到差异值
        LinkedList<BGCell> compareCells = AlgoCalcUtils.getCompareCell(baseCells, cells, dimensionList);
        // 恢复analysis上下文
        OlapContext.setAnalysisContext(analysisContext);

        // 查询沙盘值
        AnalysisCanvasDataset analysisDs = AnalysisCubeService.getInstance()
                .getAnalysisDataset(analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), request.getDatasetId());

        // Copies the member map so that adding the Sandbox dimension does not change the caller's
        // request.
        Map<String, Set<String>> analysisQueryMemberMap = new HashMap<>(request.getMemberInfo());
        // The sandbox member number is the Sandbox short number followed by the analysis dataset's
        // seq value.
        String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + analysisDs.getSeq();
        analysisQueryMemberMap.put(SysDimensionEnum.Sandbox.getNumber(), Sets.newHashSet(sandboxMemNumber));
        FixMember fixMember = new FixMember(SysDimensionEnum.Sandbox.getNumber(), sandboxMemNumber);
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), analysisQueryMemberMap);
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);

        // 得到沙盘变更差异值并写入沙盘
        LinkedList<BGCell> changeCells = AlgoCalcUtils.getChangeCell(oldCells, compareCells, dimensionList);
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        saveRequest.setFixMemberList(Collections.singletonList(fixMember));
        return OlapManager.getInstance().saveList(saveRequest);
    }

    /**
     * 是否返回变更值
     * @param returnChangeData 是否返回变更值
     */
    public void setReturnChangeData(boolean returnChangeData) {
        this.calcOption.setReturnChangeData(returnChangeData);
    }

    /**
     * 是否计算非叶子规则
     * @param calcOneRule 是否计算非叶子规则
     */
	public void setCalcOneRule(boolean calcOneRule) {
        // Sets calcNotLeafRule. That flag controls the leaf filter on rules in algoCalcStrategy,
        // the choice of compareSaveUnLeaf, and the flag passed to CheckRuleSimpleUtils.check.
        this.calcOption.setCalcNotLeafRule(calcOneRule);
	}

    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }
}
