/*
 * Runs the chain of business rules set off by a batch of changed cells. It finds the enabled rules
 * of the dataset's business model whose right-hand items cover those cells, takes everything
 * downstream of them in the rule dependency graph, and evaluates each rule in dependency order
 * through OlapCommService.calcAndSave. Cells matching a rule's left side can first be recalculated
 * in batches, so that only the resulting cells drive the chain. The graph is split into a part run
 * on the calling thread and a part handed to RULE_EXECUTION_POOL. Both parts share the same RuleBo
 * objects, whose right data scopes and execution scopes are filled and widened in place as each
 * rule's output cells are bound to its successors. Every run writes an eb_rule_instance record
 * plus one detail per rule; failures go to eb_rule_error_log and are sent as messages, and static
 * counters drive periodic deletion of old records.
 */
package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.business.utils.PageUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.RuleExeLogDetailEvent;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则执行服务
 */
public class RuleExecutionService {

    private static final String LOG_PREFIX = "ruleExecution_";

    /**
     * Holder for the singleton: the JVM creates the instance when this nested class is first
     * loaded, which happens on the first getInstance call, and class initialization guarantees
     * that creation happens once.
     */
    private static class InnerClass {
        private static RuleExecutionService instance = new RuleExecutionService();
    }

    public static RuleExecutionService getInstance() {
        return RuleExecutionService.InnerClass.instance;
    }

    /**
     * Counts delLog calls across all callers; cleanup runs whenever it is a multiple of 200, so
     * the very first call after class loading already deletes, and it is reset to 0 after each
     * cleanup.
     */
    private static int delPos = 0;
    /**
     * Same scheme for delErrorLog, with a period of 100 calls.
     */
    private static int delErrorLog = 0;
    private static final Log log = LogFactory.getLog(RuleExecutionService.class);
    /**
     * Batch size for getTrustCell: each time the running count of related cells reaches a multiple
     * of 12, the rules and scopes gathered so far are recalculated together; also the starting
     * capacity of the backCell list.
     */
    public static final int COUNT_MAXSIZE = 12;

    /**
     * 执行下游规则
     */
    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long bizModelId, Long modelId, List<BGCell> cells, String exeType) {

        // Convenience overload that runs with a newly constructed Options; whether the trust step
        // is skipped then depends on that object's defaults.
        executeRuleChain(ruleTemplateInfo, bizModelId, modelId, cells, exeType, new Options());
    }

    /**
     * Entry point for a batch of changed cells; bizModelId is passed on everywhere as a dataset
     * id. ruleTemplateInfo decides the sync/async split: without it the whole downstream graph
     * runs before this method returns. exeType is stored on the run record. Any exception here is
     * logged, stored and messaged via sendMessage, then rethrown; errors raised later inside the
     * asynchronous part never reach this catch because they occur on a pool thread.
     */
    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long bizModelId, Long modelId, List<BGCell> cells, String exeType, Options options) {
        try {
            // Nothing to propagate: returns before any rule lookup, and no run record is written.
            if (CollectionUtils.isEmpty(cells)) {
                log.info(LOG_PREFIX + "cell数据为空");
                return;
            }
            // Keeps JSON of at most the first five cells; the same string is logged here and
            // stored as the run record's sample.
            String example = JSON.toJSONString(cells.stream().limit(5).collect(Collectors.toList()));
            log.info(LOG_PREFIX + "传入数据采样：" + example);
            // A cell counts as a deletion when its value is null or its string form is blank, for
            // example an empty string; this list only feeds the log lines below.
            List<BGCell> delCells = cells.stream().filter(e -> e.getValue() == null || StringUtils.isBlank(e.getValue().toString())).collect(Collectors.toList());
            log.info(LOG_PREFIX + "单元格数量:" + cells.size() + ",删除数量：" + delCells.size());
            if (!delCells.isEmpty()) {
                log.info(LOG_PREFIX + "单元格删除采样:" + JSON.toJSONString(delCells.get(0)));
            }

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Rules are cached per business model, so the dataset id is first mapped to its
            // business model.
            Long bizCtrlId = modelCache.getBusModelByDataSet(bizModelId);

            Stopwatch sw = Stopwatch.createStarted();

            List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
            // Wrapping every RuleDto in a RuleBo gives the objects that later steps write into
            // (right data scope, execution scope); the DTO list itself is kept for building the
            // graph and the sync graph.
            List<RuleBo> allEnableRule = allEnableRuleDto.stream().map(RuleBo::new).collect(Collectors.toList());

            log.info(LOG_PREFIX + "查询可用规则,耗时：" + sw.elapsed(TimeUnit.MILLISECONDS) + "cellSize:" + cells.size());
            List<BGCell> trustCells = cells;
            // The trust step is skipped only when both getUseAnalysis and getSkipTrust are true;
            // with either one false, cells matching some rule's left side are recalculated first
            // and replaced by the trusted result.
            if (!options.getUseAnalysis() || !options.getSkipTrust()) {
                //先计算cell自身关联的规则，得到可信的cell
                trustCells = getTrustCell(bizModelId, cells, allEnableRule, modelCache);
                log.info(LOG_PREFIX + "先算下自己,耗时：" + sw.elapsed(TimeUnit.MILLISECONDS) + "cellSize:" + trustCells.size());
            }
            // Records, for every enabled rule, the members of the trusted cells that fall inside
            // each of its right-hand items; this is what makes a rule count as related just below.
            bindCellToRightItem(trustCells, allEnableRule, bizModelId, modelCache);

            // A rule is a starting point of the chain exactly when at least one trusted cell was
            // bound to one of its right items.
            List<RuleBo> relationRules = allEnableRule.stream().filter(e -> !e.getRightDataScope().isEmpty()).collect(Collectors.toList());
            log.info(LOG_PREFIX + "从cell单元格里取到关联的业务规则" + relationRules + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
            if (relationRules.isEmpty()) {
                log.info(LOG_PREFIX + "没有关联到业务规则");
                return;
            }

            // Dependency graph over all enabled rules of the business model; downstream rules are
            // found below by following its edges forward from the related rules.
            MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
            Set<Long> relationRuleIds = relationRules.stream().map(RuleBo::getId).collect(Collectors.toSet());
            //取下游规则
            Set<GraphNode> reachableNodes = Sets.newHashSet();
            // Graphs.reachableNodes includes the start node itself and throws
            // IllegalArgumentException if that node is absent; the node is rebuilt from the id, so
            // it must compare equal to the graph's node for that rule.
            relationRuleIds.forEach(rid -> reachableNodes.addAll(Graphs.reachableNodes(graph, new GraphNode(rid))));
            Set<Long> reachableIds = reachableNodes.stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
            reachableIds.addAll(relationRuleIds);
            //可达规则的偏移后继全部加入relationRuleIds
            allEnableRule.stream().filter(r -> reachableIds.contains(r.getId())).forEach(r -> {
                String[] offSetNodes = StringUtils.split(r.getOffSuccessors(), ",");
                relationRuleIds.addAll(Stream.of(offSetNodes).map(Long::parseLong).collect(Collectors.toSet()));
            });
            log.info(LOG_PREFIX + "dagGraph:" + graph);

            // Start nodes are taken from the full graph, so ids that have no node in it are
            // dropped here.
            Set<GraphNode> relationNodes = graph.nodes().stream().filter(e -> relationRuleIds.contains(e.getNodeId())).collect(Collectors.toSet());
            //获取子图
            MutableGraph<GraphNode> exeGraph = RuleGraphService.getInstance().getSubGraphForStarNode(relationNodes, graph);
            log.info(LOG_PREFIX + "执行图exeGraph:" + exeGraph);
            // Default split is everything asynchronous; it stays so when a template is given but
            // getSyncGraph returns no nodes.
            MutableGraph<GraphNode> asyncGraph = Graphs.copyOf(exeGraph);
            MutableGraph<GraphNode> syncGraph;
            //无模板时全部同步执行
            if (ruleTemplateInfo == null) {
                syncGraph = Graphs.copyOf(exeGraph);
                asyncGraph = RuleGraphService.getInstance().initEmptyGraph();
            } else {
                // 这里需要取到模版内的规则排序
                List<Long> templateRuleIds = RuleRelationService.getInstance().listRuleByTemplateId(ruleTemplateInfo.getTemplateId());
                // Template rules present in the execution graph; getSyncGraph uses them to decide
                // which part must finish before this method returns.
                List<GraphNode> templateNodes = exeGraph.nodes().stream().filter(e -> templateRuleIds.contains(e.getNodeId())).collect(Collectors.toList());
                syncGraph = RuleGraphService.getInstance().getSyncGraph(templateNodes, exeGraph, ruleTemplateInfo, allEnableRuleDto);
                if (syncGraph.nodes().size() > 0) {
                    Set<GraphNode> syncNodes = syncGraph.nodes();
                    // The async part is the complement of the sync nodes within the execution
                    // graph.
                    Set<GraphNode> asyncNodes = exeGraph.nodes().stream().filter(e -> !syncNodes.contains(e)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(asyncNodes)) {
                        // The induced subgraph keeps only edges between async nodes; edges coming
                        // from sync nodes can be dropped because the async task is submitted only
                        // after the sync part has finished.
                        asyncGraph = Graphs.inducedSubgraph(exeGraph, asyncNodes);
                    } else {
                        asyncGraph = RuleGraphService.getInstance().initEmptyGraph();
                    }
                }
            }
            log.info(LOG_PREFIX + "ruleSize:" + exeGraph.nodes().size() + ",syncSize:" + syncGraph.nodes().size() + ",asyncSize:" + asyncGraph.nodes().size());
            //保存执行记录关联表单模板
            Map<Long, Set<String>> mapTemplateByRule = mapTemplateByRule(modelId, exeGraph);
            // Saves the run record at once in status "1", so it exists before any rule runs; the
            // default run type written there is replaced here and persisted by the save after the
            // sync part.
            DynamicObject logInstance = addNewLog(modelId, ruleTemplateInfo, exeGraph, syncGraph, asyncGraph, mapTemplateByRule, modelCache, example, bizModelId);
            logInstance.set("exetype", exeType);
            // Page size defaults to 20000 and is replaced per model by the value stored in
            // eb_ruleparamconfig when a row exists.
            int pageSize = 20000;
            QFilter qFilter = new QFilter("modelid", "=", modelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_ruleparamconfig", "pagesize", qFilter.toArray());
            if (dynamicObject != null) {
                pageSize = dynamicObject.getInt("pagesize");
            }

            log.info(LOG_PREFIX + "成员分页大小:" + pageSize);
            log.info(LOG_PREFIX + "syncGraph:" + syncGraph);
            // Runs on the calling thread, so the caller waits for every sync rule; logInstance may
            // already be marked finished inside this call.
            execute(syncGraph, modelId, modelCache, exeGraph, graph, ruleTemplateInfo, allEnableRule, pageSize, logInstance, mapTemplateByRule, true, options);
            log.info(LOG_PREFIX + "execute_syncGraph耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
            // Second save of the run record, persisting exeType and any status set during the sync
            // part.
            SaveServiceHelper.save(new DynamicObject[]{logInstance});
            if (!asyncGraph.nodes().isEmpty()) {
                log.info(LOG_PREFIX + "asyncGraph:" + asyncGraph);
                int finalPageSize = pageSize;
                MutableGraph<GraphNode> finalAsyncGraph = asyncGraph;
                // RequestContext is per thread, so login IP and trace id are captured here and set
                // again inside the pool thread before it runs.
                String loginIP = RequestContext.getOrCreate().getLoginIP();
                String traceId = RequestContext.getOrCreate().getTraceId();
                // Fire-and-forget: this method returns without waiting. The task reuses
                // modelCache, allEnableRule, logInstance and mapTemplateByRule from this call, so
                // the RuleBo scopes filled by the sync part are visible to the async rules; its
                // failures are handled inside execute.
                EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    RequestContext.getOrCreate().setTraceId(traceId);
                    execute(finalAsyncGraph, modelId, modelCache, exeGraph, graph, ruleTemplateInfo, allEnableRule,
                            finalPageSize, logInstance, mapTemplateByRule, false, options);
                });
                log.info(LOG_PREFIX + "execute_asyncGraph开始异步执行:" + sw.elapsed(TimeUnit.MILLISECONDS));
            }

        } catch (Exception e) {
            log.error("规则依赖计算出错", e);
            String title = ResManager.loadKDString("规则依赖计算出错通知", "RuleExecutionService_4", "epm-eb-business");
            // Model show number for the message text; stays an empty string if the model row is
            // not found.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", modelId).toArray());
            String shownumber = "";
            if (dynamicObject != null) {
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1，规则依赖计算出错，请升级规则依赖后重新编数或手工执行规则!", "RuleExecutionService_5", "epm-eb-business", shownumber);
            sendMessage(modelId, e, title, messageDate);
            // Rethrown after notification so the caller still sees the failure.
            throw e;

        }

    }

    /**
     * Returns the cells that drive the chain. A cell whose members relate to no rule's left side
     * passes through unchanged; related cells are handed to calcTrustData and what it returns is
     * added instead. Only the first related rule per cell is recorded. Example: 30 related cells
     * trigger recalculations when the count reaches 12 and 24, and the remaining 6 are handled
     * after the loop.
     */
    public List<BGCell> getTrustCell(Long datasetId, List<BGCell> bgCells, List<RuleBo> allEnableRule, IModelCacheHelper modelCache) {
        List<BGCell> realCells = new ArrayList<>(bgCells.size());
        //按规则id去重
        Map<Long, RuleBo> ruleMap = Maps.newHashMap();
        //产生的候选规则cell抽出来，用来过滤
        List<BGCell> backCell = Lists.newArrayListWithExpectedSize(COUNT_MAXSIZE);
        // A set of maps, so cells with identical member maps contribute a single scope.
        Set<Map<String, Set<String>>> ruleScopeSet = Sets.newHashSet();
        int cnt = 0;
        for (BGCell cell : bgCells) {
            // Each dimension maps to a one-member set, since memberMap holds one member number per
            // dimension, for example {Account=[A1], Entity=[E1]}.
            Map<String, Set<String>> cellScope = cell.getMemberMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Sets.newHashSet(e.getValue())));
            boolean relate = false;
            for (RuleBo r : allEnableRule) {
                // relate is reassigned for every rule tried, so after the loop it tells whether
                // some rule matched this cell.
                relate = RuleRelationService.getInstance().checkRelate(cellScope, r.getLeftMembers());
                if (!relate) {
                    continue;
                }
                cnt++;
                backCell.add(cell);
                ruleMap.put(r.getId(), r);
                //产生的候选的规则scope
                ruleScopeSet.add(cellScope);
                // Batch boundary: ruleMap and ruleScopeSet are cleared after each recalculation,
                // while cnt keeps counting across batches.
                if (cnt % COUNT_MAXSIZE == 0) {
                    List<BGCell> trustCells = calcTrustData(datasetId, new ArrayList<>(ruleMap.values()), ruleScopeSet, modelCache, backCell);
                    realCells.addAll(trustCells);
                    ruleMap.clear();
                    ruleScopeSet.clear();
                }
                // Stops at the first matching rule, so a cell is counted and batched once.
                break;
            }
            if (!relate) {
                realCells.add(cell);
            }
        }
        //剩余不足一批的规则再计算一次
        if (MapUtils.isNotEmpty(ruleMap)) {
            List<BGCell> trustCells = calcTrustData(datasetId, new ArrayList<>(ruleMap.values()), ruleScopeSet, modelCache, backCell);
            realCells.addAll(trustCells);
        }
        return realCells;
    }

    /**
     * Merges the batched cell scopes by dimension, e.g. {Account=[A1],Entity=[E1]} and
     * {Account=[A2],Entity=[E1]} become {Account=[A1,A2],Entity=[E1]}; the request covers the
     * cross product of these sets, so it can include combinations no submitted cell had. The rules
     * are computed over that scope, and the returned cells are matched against the submitted ones
     * by AlgoCalcUtils.getTrustCell using the dataset's dimensions.
     */
    private List<BGCell> calcTrustData(Long datasetId, List<RuleBo> ruleBoSet, Set<Map<String, Set<String>>> ruleScopeSet, IModelCacheHelper modelCache, List<BGCell> backCells) {
        Map<String, Set<String>> scope = ruleScopeSet.stream().map(Map::entrySet).flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
                    v1.addAll(v2);
                    return v1;
                }));
        List<RuleDto> executeRuleDtos = ruleBoSet.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
        List<BGCell> dbCells = OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, scope, executeRuleDtos));
        return AlgoCalcUtils.getTrustCell(backCells, dbCells, modelCache.getDimensionList(datasetId));
    }

    /**
     * 计算每条规则的执行范围
     * 1、右式有动态缺省维度 根据TEMPLATE-范围以及数据范围和左式取交集
     * 2、右式无动态缺省维度 根据左式以及数据范围取交集
     * 3、有期间偏移取公式的期间范围
     */
    public void calcRuleExecutionScope(RuleBo ruleBo, RuleTemplateInfo ruleTemplateInfo, IModelCacheHelper modelCache) {
        // Writes into the rule's own execution-scope map instead of returning a value; execute
        // reads it back through getRuleExecutionScope. Right items with no changed data contribute
        // nothing, so the result is the union over the items that had data.
        log.info("计算规则的执行范围:" + ruleBo.getNumber());
        // A rule with no bound right data gets no execution scope at all.
        if (ruleBo.getRightDataScope().isEmpty()) {
            log.info(LOG_PREFIX + "右式没有数据变动,跳过规则：" + ruleBo.getNumber());
            return;
        }
        List<RuleRightItemDto> ruleRightItemDto = ruleBo.getRuleRightItemDto();
        Map<String, Set<String>> ruleExecutionScope = ruleBo.getRuleExecutionScope();

        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // The item's slice of the bound data is looked up by its member key; a missing slice
            // makes getRightEntryScope return an empty map.
            Map<String, Set<String>> rightEntryScope = getRightEntryScope(rightItemDto, ruleBo, ruleBo.getRightDataScope().get(rightItemDto.getMemberKey()), modelCache);
            unionRuleExecutionScope(rightEntryScope, ruleExecutionScope);
        }
        //取消期间偏移
        if (!ruleExecutionScope.isEmpty() && StringUtils.isNotBlank(ruleBo.getOffSuccessors())) {
            Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
            Set<String> templateBpMembers;
            // Preference order for the period set: the rule's own left periods, then the
            // template's period scope, then every leaf period of the model.
            if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                templateBpMembers = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                log.info(LOG_PREFIX + "有期间偏移取公式的期间范围:" + JSON.toJSONString(templateBpMembers));
            } else {
                //取报表的左式期间，本规则可能刚刚编辑过
                if (ruleTemplateInfo != null) {
                    templateBpMembers = ruleTemplateInfo.getTemplateScope().get(SysDimensionEnum.BudgetPeriod.getNumber());
                } else {
                    templateBpMembers = modelCache.getMembers(SysDimensionEnum.BudgetPeriod.getNumber()).stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                }
                log.info(LOG_PREFIX + "有期间偏移取报表模板的期间范围:" + JSON.toJSONString(templateBpMembers));
            }
            // Replaces any period set already present in the scope.
            ruleExecutionScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), templateBpMembers);
        }
    }

    /**
     * 获取每个右式项计算范围
     * 1、维度有缺省 以缺省为准
     * 2、左式维度在右式不存在 取左式成员、无效成员或叶子成员
     */
    private Map<String, Set<String>> getRightEntryScope(RuleRightItemDto rightItemDto, RuleBo ruleBo, Map<String, Set<String>> rightItemScope, IModelCacheHelper modelCache) {
        // Builds, per dimension of the left dataset, the left-side members that this right item's
        // changed data can affect. Worked case: left Entity={E1,E2}, no fixed Entity on the right
        // item, changed cells in E2 and E3 give Entity={E2}; an empty intersection would make the
        // whole item yield an empty map. Dimensions absent from the right dataset fall back to
        // left members, the none member, or leaf members.
        String memberKey = rightItemDto.getMemberKey();
        Map<String, Set<String>> rightScope = rightItemDto.getRefMemberMap();
        // No changed cells for this item: returns an empty map, which unionRuleExecutionScope
        // ignores.
        if (MapUtils.isEmpty(rightItemScope)) {
            log.info(LOG_PREFIX + "此右式无cell数据变动，跳过当前右式");
            return new HashMap<>(16);
        }
        Long leftDataSetId = ruleBo.getDataSetId();
        Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();

        // View id per dimension of the left dataset, used whenever leaf members must be listed.
        Map<String, Long> leftViewMap = modelCache.getViewsByDataSet(leftDataSetId);

        // Period offset of this right item; changed periods are shifted by its negative to find
        // the left periods they feed.
        Integer offSet = rightItemDto.getPeriodOffset();
        List<String> functionRefDimList = rightItemDto.getFunctionRefDimList();

        Long rightDataSetId = rightItemDto.getDataSetId();
        Map<String, Dimension> rightDimensionMap = modelCache.getDimensionMap(rightDataSetId);
        List<Dimension> leftDimensionList = modelCache.getDimensionList(leftDataSetId);
        Map<String, Set<String>> rightScopeMap = Maps.newHashMapWithExpectedSize(leftDimensionList.size());
        for (Dimension leftDimension : leftDimensionList) {
            //计算维度的数据
            String leftDimNumber = leftDimension.getNumber();

            // Copied so that sets placed in the result, which unionRuleExecutionScope later adds
            // into, never alias the rule's own left members.
            Set<String> leftMemberSet = leftMembers.get(leftDimNumber) == null ? null : new HashSet<>(leftMembers.get(leftDimNumber));
            // For rules with offset successors the period is filled in afterwards by the caller,
            // so it is left out here.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && StringUtils.isNotBlank(ruleBo.getOffSuccessors())) {
                continue;
            }

            //左公式的维度在右公式不存在
            if (!rightDimensionMap.containsKey(leftDimNumber)) {
                if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                    rightScopeMap.put(leftDimNumber, leftMemberSet);
                } else {
                    //取无效成员，没有则取左式视图的叶子成员
                    Dimension leftDim = modelCache.getDimension(leftDimNumber);
                    // The none member is preferred; only when the dimension has none are all leaf
                    // members of the left view used.
                    String noneNumber = leftDim.getNoneNumber();
                    if (StringUtils.isNotBlank(noneNumber)) {
                        rightScopeMap.computeIfAbsent(leftDimNumber, v -> new HashSet<>(10)).add(noneNumber);
                    } else {
                        rightScopeMap.put(leftDimNumber, getLeafMembers(leftDimNumber, leftViewMap.get(leftDimNumber), modelCache));
                    }
                }
            } else if (functionRefDimList != null && functionRefDimList.contains(leftDimNumber)) {
                //变量函数引用的维度，取左式成员或叶子成员
                if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                    // Dimensions referenced by a function in the item keep the left members, or
                    // every leaf member of the left view when the left side names none.
                    rightScopeMap.put(leftDimNumber, leftMemberSet);
                } else {
                    rightScopeMap.put(leftDimNumber, getLeafMembers(leftDimNumber, leftViewMap.get(leftDimNumber), modelCache));
                }
            } else {
                // Members fixed for this dimension in the right item itself.
                Set<String> rightMembers = rightScope.get(leftDimNumber);
                //取交集
                if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                    // Both sides name members: the left members are used and the changed data is
                    // not consulted for this dimension.
                    if (CollectionUtils.isNotEmpty(rightMembers)) {
                        //有缺省取公式成员
                        rightScopeMap.put(leftDimNumber, leftMemberSet);
                    } else {
                        //当前维度作为周期维度被偏移了
                        Set<String> dataMembers = rightItemScope.get(leftDimNumber);
                        // With a non-zero offset the changed periods are not in left terms: the
                        // rule's left periods are used if it names any, otherwise each changed
                        // period is shifted by the negative offset.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && offSet != null && (offSet != 0)) {
                            if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                                dataMembers = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                            } else {
                                dataMembers = getOffSetDimMembers(dataMembers, modelCache, -offSet);
                            }
                        }
                        // Intersects a copy, leaving the copied left set untouched.
                        Set<String> tmpLeftMembers = new HashSet<>(leftMemberSet);
                        tmpLeftMembers.retainAll(dataMembers);
                        if (tmpLeftMembers.isEmpty()) {
                            log.info(LOG_PREFIX + "数据与右式交集为空");
                            // An empty intersection on any dimension discards this whole item,
                            // including dimensions already filled.
                            return Maps.newHashMap();
                        }
                        rightScopeMap.put(leftDimNumber, tmpLeftMembers);
                    }
                } else {
                    //右式有缺省取叶子成员
                    if (CollectionUtils.isNotEmpty(rightMembers)) {
                        // Fixed right members but no left members: the change can land anywhere on
                        // the left, so every leaf member in the left view is taken.
                        rightScopeMap.put(leftDimNumber, getLeafMembers(leftDimNumber, leftViewMap.get(leftDimNumber), modelCache));
                    } else {
                        // No members on either side: the changed members themselves, shifted when
                        // this is an offset period, define the scope.
                        Set<String> dataMembers = rightItemScope.get(leftDimNumber);
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && offSet != null && (offSet != 0)) {
                            dataMembers = getOffSetDimMembers(dataMembers, modelCache, -offSet);
                        }
                        rightScopeMap.put(leftDimNumber, dataMembers);
                    }
                }
            }
        }
        return rightScopeMap;
    }


    /**
     * Shifts each period member by offset via modelCache.getMemberOffset; members whose shift
     * yields nothing are dropped, so the output can be smaller than the input, for example two
     * members with one shifting past the last period give one.
     */
    private Set<String> getOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
        Set<String> realMembers = Sets.newHashSet();
        for (String member : cellMembers) {
            Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
            if (offsetMember != null) {
                realMembers.add(offsetMember.getNumber());
            }
        }
        return realMembers;
    }

    /**
     * Adds each dimension's members into the target map; an existing set in the target is extended
     * in place, while a new dimension stores the source set object itself. Example: target
     * {Account=[A1]} and source {Account=[A2],Entity=[E1]} give {Account=[A1,A2],Entity=[E1]}. A
     * null or empty source leaves the target unchanged.
     */
    private void unionRuleExecutionScope(Map<String, Set<String>> rightEntryScope, Map<String, Set<String>> ruleExecutionScope) {

        if (rightEntryScope == null || rightEntryScope.isEmpty()) {
            return;
        }

        rightEntryScope.forEach((k, v) -> {
            Set set = ruleExecutionScope.merge(k, v, (v1, v2) -> {
                v1.addAll(v2);
                return v1;
            });
        });
    }

    /**
     * Leaf member numbers of a dimension under the given view.
     */
    private Set<String> getLeafMembers(String dimNumber, Long viewId, IModelCacheHelper modelCache) {
        List<Member> allMembers = modelCache.getMembers(viewId, dimNumber);
        return allMembers.stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
    }


    /**
     * 按依赖顺序执行图中的规则
     *
     * @param syncGraph        当前要执行的图
     * @param totalExeGraph    总的执行图
     * @param totalGraph       业务模型原始全图
     */
    private void execute(MutableGraph<GraphNode> syncGraph,
                         long modelId,
                         IModelCacheHelper modelCache,
                         MutableGraph<GraphNode> totalExeGraph,
                         MutableGraph<GraphNode> totalGraph,
                         RuleTemplateInfo ruleTemplateInfo,
                         List<RuleBo> allEnableRules,
                         int pageSize,
                         DynamicObject logMain,
                         Map<Long, Set<String>> mapTemplateByRule,
                         Boolean isSyn,
                         Options options) {
        // Processes the graph like a topological sort: each pass takes one node with no incoming
        // edge, runs or skips its rule, and removes the node, until the graph is empty; the passed
        // graph is consumed. Details collected here are posted in the finally block, so rules
        // handled before a failure are still logged.
        List<DynamicObject> logDetList = Lists.newArrayList();
        try {
            // An empty graph returns at once; the finally block still posts an empty detail list.
            if (syncGraph == null || syncGraph.nodes().size() < 1) {
                return;
            }
            // Snapshot taken before nodes are removed: getOffsetRuleId compares it with the
            // shrinking graph to find rules already handled, and the completion check compares
            // node counts.
            MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(syncGraph);
            Stopwatch swTotal = Stopwatch.createStarted();
            Stopwatch sw = Stopwatch.createStarted();
            // Collectors.toMap throws IllegalStateException on a duplicate rule id.
            Map<Long, RuleBo> allEnableRuleMap = allEnableRules.stream().collect(Collectors.toMap(RuleBo::getId, e -> e));
            int i = 0;
            while (!syncGraph.nodes().isEmpty()) {
                i++;
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(syncGraph);
                // Requires an acyclic graph: with no zero in-degree node, next() throws
                // NoSuchElementException. When several nodes qualify, the first one in set
                // iteration order runs.
                GraphNode zNode = zeroNodes.iterator().next();
                RuleBo exeRule = allEnableRuleMap.get(zNode.getNodeId());
                // Neighbours come from the full execution graph, so the detail shows dependencies
                // even across the sync/async split.
                DynamicObject logDetail = getNewLogDetail(logMain, exeRule, totalExeGraph.predecessors(zNode), totalExeGraph.successors(zNode), mapTemplateByRule);
                logDetList.add(logDetail);
                //判断是否同步
                if (isSyn) {
                    // issyn 1 marks the sync part, 2 the async part.
                    logDetail.set("issyn", 1);
                } else {
                    logDetail.set("issyn", 2);
                }
                // The sequence counts every rule taken from the graph, skipped ones included.
                logDetail.set("sequence", i);

                sw.reset().start();
                Map<String, Map<String, Set<String>>> rightDataScope = exeRule.getRightDataScope();
                // No cells were bound to this rule's right items, neither from the initial data
                // nor from an upstream rule's output, so it is skipped.
                if (MapUtils.isEmpty(rightDataScope)) {
                    log.info(LOG_PREFIX + "规则右式范围为空，不执行此规则:" + exeRule.getNumber());
                    logDetail.set("executelog", ResManager.loadResFormat("规则右式范围为空，不执行此规则:%1", "RuleExecutionService_6", "epm-eb-business", exeRule.getNumber()));
                    syncGraph.removeNode(zNode);
                    continue;
                }
                // 计算规则执行范围
                calcRuleExecutionScope(exeRule, ruleTemplateInfo, modelCache);
                // Leaf-only formulas drop virtual members; a dimension left empty then disappears
                // in the leaf filter below and the rule is skipped.
                if (exeRule.getLeafFeature() == LeafFeature.LEAF) {
                    excludeVirtualMember(exeRule, modelCache);
                    log.info(LOG_PREFIX + "仅明细公式,排除掉虚拟成员," + exeRule.getNumber());
                }
                log.info(LOG_PREFIX + "计算规则的执行范围,耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
                log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",scope:" + JSON.toJSONString(ruleExecutionScope));
                // The raw scope is recorded first and replaced by the leaf scope once that is
                // computed.
                logDetail.set("exescope", JSON.toJSONString(ruleExecutionScope));
                if (ruleExecutionScope == null || ruleExecutionScope.isEmpty()) {
                    log.info(LOG_PREFIX + "规则执行范围为空：" + exeRule.getNumber());
                    logDetail.set("executelog", ResManager.loadResFormat("规则执行范围为空：%1", "RuleExecutionService_7", "epm-eb-business", exeRule.getNumber()));
                    syncGraph.removeNode(zNode);
                    continue;
                }

                //过滤叶子成员
                String accountNumber = ruleExecutionScope.get(SysDimensionEnum.Account.getNumber()).iterator().next();
                Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
                //业务模型取规则所在数据集的叶子成员，这里账户的数据集可以作为规则数据集
                Long dataSetId = account.getDatasetId();
                Map<String, Set<String>> leafScope = filterLeafScope(ruleExecutionScope, dataSetId, modelCache);
                // filterLeafScope omits dimensions that have no leaf member, so a smaller map
                // means some dimension would yield no cells, and the rule is skipped.
                if (leafScope.size() != ruleExecutionScope.size()) {
                    log.info(LOG_PREFIX + "执行范围里存在没有叶子成员的维度，leafScope:" + JSON.toJSONString(leafScope));
                    logDetail.set("executelog", ResManager.loadResFormat("%1;执行范围里存在没有叶子成员的维度，leafScope:%2", "RuleExecutionService_8", "epm-eb-business", logDetail.getString("executelog"), JSON.toJSONString(leafScope)));
                    syncGraph.removeNode(zNode);
                    continue;
                }
                logDetail.set("exescope", JSON.toJSONString(leafScope));
                // Rule ids to compute together: just this rule, or, with offset successors, also
                // those rules and their already-processed downstream rules.
                Set<Long> ruleIds = getOffsetRuleId(exeRule, syncGraph, originExeGraph, totalGraph);
                //合并所有偏移节点后重新计算左式取值范围
                if (ruleIds.size() > 1) {
                    RuleBo finalExeRule = exeRule;
                    Set<Long> offsetRuleIds = ruleIds.stream().filter(e -> !e.equals(finalExeRule.getId())).collect(Collectors.toSet());
                    unionOffsetLeft(offsetRuleIds, leafScope, exeRule, allEnableRuleMap, ruleTemplateInfo, modelCache);
                }
                // Cartesian size of the scope, e.g. 100 entities x 50 accounts x 12 periods =
                // 60,000; BigInteger avoids overflow for large dimension sets.
                BigInteger sum = BigInteger.ONE;
                for (Set<String> members : leafScope.values()) {
                    sum = sum.multiply(BigInteger.valueOf(members.size()));
                }
                // longValue keeps only the low 64 bits, so the stored figure matches the logged
                // one only when it fits in a long.
                logDetail.set("sum", sum.longValue());
                log.info(LOG_PREFIX + exeRule.getNumber() + "笛卡尔积大小：" + sum + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                List<Map<String, Set<String>>> pageList = Lists.newArrayList();
                // Above 1,000,000 combinations the scope is split per member of one dimension, and
                // each part is trimmed by analysing the formula's right side.
                if (BigInteger.valueOf(1000000).compareTo(sum) < 0) {
                    //按组织维度拆分缩减范围，组织超200个时换其他维度
                    List<Map<String, Set<String>>> partByEntity = optimizeByEntity(modelCache, dataSetId, leafScope, exeRule);
                    // Sum of the per-part products, with empty parts skipped. If optimizeByEntity
                    // returned no parts, the sum is 0 and no page is built, so the rule computes
                    // nothing.
                    BigInteger afterSum = BigInteger.ZERO;
                    for (Map<String, Set<String>> entry : partByEntity) {
                        if (entry.isEmpty()) {
                            continue;
                        }
                        BigInteger entrySum = BigInteger.ONE;
                        for (Set<String> members : entry.values()) {
                            entrySum = entrySum.multiply(BigInteger.valueOf(members.size()));
                        }
                        afterSum = afterSum.add(entrySum);
                    }
                    log.info(LOG_PREFIX + exeRule.getNumber() + "缩减后的笛卡尔积大小：" + afterSum + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                    // Even after trimming, more than 10,000,000 combinations skips the rule and
                    // clears exescope in the detail.
                    if (BigInteger.valueOf(10000000).compareTo(afterSum) < 0) {
                        log.info(LOG_PREFIX + "缩减后执行数据笛卡尔积大于1000万，不计算。缩减后笛卡尔积：" + afterSum);
                        logDetail.set("executelog", ResManager.loadResFormat("缩减后执行范围的笛卡尔积大于1000万，不计算。笛卡尔积：%1,缩减后笛卡尔积：%2", "RuleExecutionService_9", "epm-eb-business", sum.toString(), afterSum.toString()));
                        logDetail.set("exescope", null);
                        syncGraph.removeNode(zNode);
                        continue;
                    }

                    for (Map<String, Set<String>> entry : partByEntity) {
                        if (entry.isEmpty()) {
                            continue;
                        }
                        // Each part is paged separately with the configured page size.
                        pageList.addAll(PageUtil.getPageMapExcludeBp(entry, pageSize));
                    }

                } else {
                    pageList.addAll(PageUtil.getPageMapExcludeBp(leafScope, pageSize));
                }
                log.info(LOG_PREFIX + exeRule.getNumber() + ",分页pageSize:" + pageList.size() + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                int successCnt = 0, delCnt = 0;
                List<BGCell> resultExample = new ArrayList<>(5);
                List<BGCell> delExample = new ArrayList<>(5);
                for (Map<String, Set<String>> sub : pageList) {
                    // The same grouped rules are evaluated together on every page.
                    List<RuleBo> ruleBos = allEnableRules.stream().filter(e -> ruleIds.contains(e.getId())).collect(Collectors.toList());
                    List<RuleDto> executeRuleDtos = ruleBos.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
                    // When any grouped rule has offsets, period members ending in "._inv" are
                    // removed from the page's period set, which requires BudgetPeriod in the page;
                    // a page left with no period is skipped.
                    if (executeRuleDtos.stream().anyMatch(e -> !e.getOffsetMap().isEmpty())) {
                        //含偏移的公式去除以"._inv"结尾的期间成员
                        sub.get(SysDimensionEnum.BudgetPeriod.getNumber()).removeIf(e -> e.endsWith("._inv"));
                        if (sub.get(SysDimensionEnum.BudgetPeriod.getNumber()).isEmpty()) {
                            log.info(LOG_PREFIX + exeRule.getNumber() + "分页期间范围为空");
                            continue;
                        }
                    }
                    // Set before every calculation so that the save is recorded as a business-rule
                    // change.
                    OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
                    List<BGCell> cells = OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, dataSetId, sub, executeRuleDtos, options));
                    successCnt += cells.size();
                    if (CollectionUtils.isNotEmpty(cells) && resultExample.size() < 5) {
                        resultExample.addAll(cells.stream().limit(5 - resultExample.size()).collect(Collectors.toList()));
                    }
                    // Returned cells with a null value are counted as deletions.
                    List<BGCell> delCells = cells.stream().filter(e -> e.getValue() == null).collect(Collectors.toList());
                    delCnt += delCells.size();
                    if (CollectionUtils.isNotEmpty(delCells) && delExample.size() < 5) {
                        delExample.addAll(delCells.stream().limit(5 - delExample.size()).collect(Collectors.toList()));
                    }
                    // 传递影响范围
                    toSuccessor(cells, ruleIds, totalGraph, allEnableRuleMap, dataSetId, modelCache);
                    // bindCellToRightItem copies member numbers into its own sets, so the list can
                    // be cleared to release the page's cells.
                    cells.clear();
                }
                log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",实际变动cell_size：" + successCnt + ", 删除的size:" + delCnt + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                String example = JSON.toJSONString(resultExample);
                log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",结果采样:" + example + ",删除采样：" + JSON.toJSONString(delExample));
                logDetail.set("affectrow", successCnt);
                // Appends to whatever the field already held, separated by a semicolon.
                String oldExample = logDetail.getString("resultexample") + ";";
                logDetail.set("resultexample", oldExample + example);
                syncGraph.removeNode(zNode);
            }
            log.info(LOG_PREFIX + "依赖规则执行完成,耗时:" + swTotal.elapsed(TimeUnit.MILLISECONDS));
            // Picks one root of the full execution graph. The run record is marked finished
            // (status 2) by a part that holds the whole graph, or by a part that does not contain
            // that root; a part that contains the root but not the whole graph leaves the status
            // untouched.
            GraphNode zeroNode = RuleGraphService.getInstance().getZeroNodes(totalExeGraph).iterator().next();
            if (totalExeGraph.nodes().size() == originExeGraph.nodes().size() || !originExeGraph.nodes().contains(zeroNode)) {
                logMain.set("executestatus", 2);
                logMain.set("lasttime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{logMain});
            }
        } catch (Exception e) {
            log.error("规则依赖计算出错", e);
            String title = ResManager.loadKDString("规则依赖计算出错通知", "RuleExecutionService_4", "epm-eb-business");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", modelId).toArray());
            String shownumber = "";
            if (dynamicObject != null) {
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1,依赖计算出错，请升级规则依赖后重新编数或手工执行规则", "RuleExecutionService_5", "epm-eb-business", shownumber);
            sendMessage(modelId, e, title, messageDate);
            throw e;
        } finally {
            //异步批量保存
            EventBusUtil.asyncPost(new RuleExeLogDetailEvent(logDetList));
        }
    }

    /**
     * Collects the manager ids of this model from the map returned for a one-element model list.
     */
    private Set<Long> getModelAdminUserId(Long modelId) {
        Map<Long, List<Long>> modelManagers = PermUpgradesUtil.getInstance().getModelManagers(Collections.singletonList(modelId));
        Set<Long> ids = new HashSet<>(16);
        modelManagers.forEach((mId, users) -> ids.addAll(users));
        return ids;
    }

    /**
     * Stores the exception text with trace id, model, user and time in eb_rule_error_log,
     * schedules cleanup of old error records on a pool thread, then sends a warning message.
     * Receivers are the user configured in the model's rule control parameters; without one, the
     * current user plus all model managers.
     */
    public void sendMessage(Long modelId, Exception e, String title, String msg) {
        //保存异常日志
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_rule_error_log");
        record.set("traceid", RequestContext.get().getTraceId());
        record.set("model", modelId);
        record.set("info", ThrowableHelper.printError(e));
        record.set("user", UserUtils.getUserId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The trace id is carried into the pool thread where delErrorLog runs.
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            delErrorLog();
        });
        Set<String> parseId = new HashSet<>(16);
        MessageInfo message = new MessageInfo();
        message.setTitle(title);
        message.setContent(msg);

        //取接收人
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
        ArrayList<Long> receivers = new ArrayList<>(parseId.size());
        // The userid parameter is read as a map whose id entry holds the user id; for example
        // {id=1001} gives receiver 1001.
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("userid"))) {
            Object idObj = ((Map) paramMap.get("userid")).get("id");
            receivers.add(Long.valueOf(idObj.toString()));
        }
        if (receivers.isEmpty()) {
            //取模型管理员
            Set<Long> modelAdminUserId = getModelAdminUserId(modelId);
            // The current user comes first, then the managers; the current user appears twice if
            // also a manager, since the list keeps duplicates.
            receivers.add(UserUtils.getUserId());
            receivers.addAll(modelAdminUserId);
        }
        message.setUserIds(receivers);
        message.setSenderId(UserUtils.getUserId());
        message.setType("warning");
        message.setEntityNumber("eb_taskmessageremin");
        // SMS notification is on unless the parameter is present and false; the stored value must
        // be a Boolean for the cast.
        boolean smsSwitch = true;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("smsswitch"))) {
            smsSwitch = (boolean) paramMap.get("smsswitch");
        }
        if (smsSwitch) {
            message.setNotifyType("sms");
        }
        message.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(message);
    }


    /**
     * Splits the execution scope into one part per member of a chosen dimension and lets the
     * formula's right side trim each part through analyzeRange. Returns an empty list when the
     * rule has no right page members. Example: Entity with 150 members gives up to 150 parts, each
     * holding one entity while the other dimensions are shared.
     */
    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> entry, RuleBo ruleBo) {
        log.info(LOG_PREFIX + ruleBo.getNumber() + "进入执行范围优化逻辑");
        if (MapUtils.isEmpty(ruleBo.getRightPageMembers())) {
            return Collections.emptyList();
        }
        String formulaString = ruleBo.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        // The formula is expected to parse into a binary expression; only its right side is
        // analysed.
        BinaryExpr expr = (BinaryExpr) parse2RPN.getExpr();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        //组织维度
        String partDimension = "Entity";
        //组织成员
        Set<String> entitySet = entry.get(partDimension);
        Long mainDimensionId = ruleBo.getRuleDto().getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        int maxSize = 0;
        // Another dimension is chosen when there are more than 200 entities or Entity is the
        // rule's main dimension: the largest one with at most 200 members that is neither
        // BudgetPeriod nor the main dimension. If none qualifies, Entity and its members stay.
        // Example: Entity 500, Account 80, Product 120 picks Product.
        if (entitySet.size() > 200 || (dimension != null && dimension.getNumber().equals(partDimension))) {
            log.info(ResManager.loadKDString("组织超过200个，换一个维度作为基准", "ExecuteRuleServiceImpl_35", "epm-eb-formplugin"));
            for (Map.Entry<String, Set<String>> entityEntry : entry.entrySet()) {
                String dimNumber = entityEntry.getKey();
                int size = entityEntry.getValue().size();
                if (size <= 200
                        && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        && (dimension == null || !dimension.getNumber().equals(dimNumber))) {
                    if (size > maxSize) {
                        maxSize = size;
                        partDimension = dimNumber;
                        entitySet = entityEntry.getValue();
                    }
                }
            }
        }
        Evaluator evaluator = new Evaluator(partDimension, ruleBo.getRuleDto(), modelCache, dimensionNums, dataSet);
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        for (String entity : entitySet) {
            // The evaluator is reused for every member and reset before each one.
            evaluator.clearCollect();
            // Shallow copy: only the split dimension gets a new one-member set; the other
            // dimensions' sets are shared with the input scope.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(entry);
            partEntityMap.put(partDimension, Sets.newHashSet(entity));
            Map<String, Set<String>> hasTrimMap = expr.getRight().analyzeRange(partEntityMap, evaluator);
            // A null result means the expression gave no trimming, so the part is kept whole.
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
                continue;
            }
            // An empty result, or one holding only the key "ignore", drops this member's part.
            if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey()))) {
                continue;
            }
            returnCollection.add(hasTrimMap);
        }
        return returnCollection;
    }


    /**
     * 传播引用范围
     */
    private void toSuccessor(List<BGCell> cells,
                             Set<Long> ruleIds,
                             MutableGraph<GraphNode> totalExeGraph,
                             Map<Long, RuleBo> allEnableRuleMap,
                             Long dataSetId,
                             IModelCacheHelper modelCache) {
        // Runs only for a non-empty cell list. Successors are looked up in the graph passed in,
        // which execute supplies as the whole business-model graph, so rules outside the current
        // execution graph also receive the scope.
        if (CollectionUtils.isNotEmpty(cells)) {
            for (Long ruleId : ruleIds) {
                // Guava's successors throws IllegalArgumentException if the rule has no node in
                // the graph.
                Set<GraphNode> successors = totalExeGraph.successors(new GraphNode(ruleId));
                if (CollectionUtils.isEmpty(successors)) {
                    continue;
                }

                for (GraphNode successor : successors) {
                    RuleBo successorNode = allEnableRuleMap.get(successor.getNodeId());
                    bindCellToRightItem(cells, successorNode, dataSetId, modelCache);
                }
            }
        }
    }

    /**
     * Replaces each dimension's member set with a new set lacking that dimension's view members;
     * Map.Entry.setValue is allowed while iterating and does not disturb the loop.
     */
    private void excludeVirtualMember(RuleBo exeRule, IModelCacheHelper modelCache) {
        Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
        for (Map.Entry<String, Set<String>> scope : ruleExecutionScope.entrySet()) {
            String dimNumber = scope.getKey();
            Set<String> memberSet = scope.getValue();
            Dimension dimension = modelCache.getDimension(dimNumber);
            Set<String> virtualSet = dimension.getViewMember().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            memberSet = memberSet.stream().filter(e -> !virtualSet.contains(e)).collect(Collectors.toSet());
            scope.setValue(memberSet);
        }
    }

    /**
     * 偏移规则范围合并
     *
     * @param offsetRuleIds   偏移的下游规则
     * @param executeScope    本次规则执行范围
     * @param exeRule         本次执行的规则
     */
    public void unionOffsetLeft(Set<Long> offsetRuleIds,
                                 Map<String, Set<String>> executeScope,
                                 RuleBo exeRule,
                                 Map<Long, RuleBo> allRuleMap,
                                 RuleTemplateInfo ruleTemplateInfo,
                                 IModelCacheHelper modelCache) {
        // Widens executeScope in place with the left scopes of the grouped offset rules, walking
        // them in the order of their offset links to each other. Each rule computes its left scope
        // from the scope passed on by its predecessors, or from executeScope when nothing was
        // passed on, and adds it to its successors and to executeScope. Rules on another dataset
        // are skipped together with all rules reachable from them. Finally BudgetPeriod gets the
        // union of the rules' left periods.
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (Long offsetRuleId : offsetRuleIds) {
            if (!graph.nodes().contains(offsetRuleId)) {
                graph.addNode(offsetRuleId);
            }
        }

        for (Long offsetRuleId : offsetRuleIds) {
            RuleBo rule = allRuleMap.get(offsetRuleId);
            String[] offSuccessors = StringUtils.split(rule.getOffSuccessors(), ",");
            for (String offSuccessor : offSuccessors) {
                long nodeId = Long.parseLong(offSuccessor);
                //只连接偏移规则之间的边
                if (graph.nodes().contains(nodeId) && !offsetRuleId.equals(nodeId)) {
                    graph.putEdge(offsetRuleId, nodeId);
                }
            }
        }

        Map<Long, Map<String, Set<String>>> nodeScopeMap = Maps.newHashMap();
        while (!graph.nodes().isEmpty()) {
            // Nodes with no incoming link in the remaining graph are handled as one level.
            Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
            // A cycle leaves no such node; the walk stops and the remaining rules add nothing.
            if (zeroNodes.isEmpty()) {
                break;
            }
            for (Long zeroNode : zeroNodes) {
                RuleBo nodeRule = allRuleMap.get(zeroNode);
                if (!exeRule.getDataSetId().equals(nodeRule.getDataSetId())) {
                    log.info("数据集不一样，直接跳过，且后继的也跳过");
                    // reachableNodes includes the skipped node itself; every rule reachable from
                    // it is removed even if it also has other predecessors in the group.
                    Set<Long> zeroReachNodes = Graphs.reachableNodes(graph, zeroNode);
                    zeroReachNodes.forEach(graph::removeNode);
                    continue;
                }
                Map<String, Set<String>> dataScope = nodeScopeMap.get(zeroNode);
                if (dataScope == null || dataScope.isEmpty()) {
                    dataScope = executeScope;
                }
                //左式范围
                Map<String, Set<String>> nodeScope = calcLeftScope(dataScope, nodeRule, ruleTemplateInfo, modelCache);
                Set<Long> successors = graph.successors(zeroNode);
                successors.forEach(nextNode -> {
                    //nextScope为空放入左式范围，后继不为空继续union
                    Map<String, Set<String>> nextScope = nodeScopeMap.computeIfAbsent(nextNode, v -> Maps.newHashMap());
                    unionRuleExecutionScope(nodeScope, nextScope);
                });
                // executeScope is extended after each rule, so later rules without a passed-on
                // scope start from the widened set.
                unionRuleExecutionScope(nodeScope, executeScope);
            }
            // Removing the level exposes the next one; nodes already removed as unreachable are
            // simply ignored by removeNode.
            zeroNodes.forEach(graph::removeNode);
        }
        //偏移节点 期间维度取并集
        Set<String> periodMembers = new HashSet<>();
        for (Long offsetRuleId : offsetRuleIds) {
            RuleBo ruleBo = allRuleMap.get(offsetRuleId);
            Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
            Set<String> strings = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // A single rule without left periods switches to all leaf periods of the model and
            // ends the loop.
            if (strings == null) {
                periodMembers = modelCache.getMembers(SysDimensionEnum.BudgetPeriod.getNumber()).stream()
                        .filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                break;
            }
            periodMembers.addAll(strings);
        }
        // Requires BudgetPeriod in executeScope; the periods are added into that existing set.
        executeScope.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(periodMembers);
    }


    /**
     * Keeps, per dimension, only member numbers that exist under the dataset's view and are
     * leaves; a dimension left with no leaf is omitted rather than kept empty, which execute
     * detects by comparing sizes. Example: Account={A, A.1} where A is a parent keeps
     * Account={A.1}.
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, Long dataSetId, IModelCacheHelper modelCache) {
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        //执行范围的成员id，有的是叶子有的是汇总
        //过滤出执行范围的叶子
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member != null && member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            if (!leafMembers.isEmpty()) {
                leafScope.put(dimNumber, leafMembers);
            }
        }
        return leafScope;
    }


    /**
     * 获取执行顺序里的本规则中的偏移规则
     * 如果有偏移那么将偏移节点、偏移节点已执行过的可达节点、本规则节点加入图中，取出这些节点的规则id
     */
    public Set<Long> getOffsetRuleId(RuleBo exeRule, MutableGraph<GraphNode> exeGraph, MutableGraph<GraphNode> originExeGraph, MutableGraph<GraphNode> wholeGraph) {
        // The default result is an immutable one-element set holding this rule's id, returned
        // unchanged when the rule has no offset successors.
        Set<Long> ruleIds = Collections.singleton(exeRule.getId());
        if (StringUtils.isNotBlank(exeRule.getOffSuccessors())) {
            Set<GraphNode> newNodes = new HashSet<>(16);
            // Each offset successor joins the group; if it is in this part's original graph, the
            // nodes reachable from it that have already left the current graph, that is were taken
            // earlier in this execute call, join too.
            for (String offset : StringUtils.split(exeRule.getOffSuccessors(), ",")) {
                GraphNode offNode = new GraphNode(Long.valueOf(Long.parseLong(offset)));
                newNodes.add(offNode);
                //偏移节点在执行图中时，取其可达节点
                if (originExeGraph.nodes().contains(offNode)) {
                    Set<GraphNode> reachableNodes = Graphs.reachableNodes(originExeGraph, offNode);
                    //只加入已经执行过的可达节点
                    Set<GraphNode> executedReachNode = reachableNodes.stream().filter(rn -> !exeGraph.nodes().contains(rn)).collect(Collectors.toSet());
                    newNodes.addAll(executedReachNode);
                }
            }
            //自己的节点
            newNodes.add(new GraphNode(exeRule.getId()));
            // Guava's inducedSubgraph requires every node to exist in the whole graph; the ids of
            // its nodes are returned, so the result carries the same ids as newNodes.
            MutableGraph<GraphNode> subgraph = Graphs.inducedSubgraph(wholeGraph, newNodes);
            ruleIds = subgraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
        }
        return ruleIds;
    }

    /**
     * No-op for no cells or no rules; otherwise the cells are bound to each rule in turn.
     */
    private void bindCellToRightItem(List<BGCell> cells, List<RuleBo> allEnableRule, Long datasetId, IModelCacheHelper modelCache) {
        if (CollectionUtils.isEmpty(cells) || CollectionUtils.isEmpty(allEnableRule)) {
            return;
        }

        for (RuleBo rule : allEnableRule) {
            bindCellToRightItem(cells, rule, datasetId, modelCache);
        }
    }

    /**
     * 筛选与规则右式相关的cell，并记录右式的数据范围
     */
    private void bindCellToRightItem(List<BGCell> cells, RuleBo ruleBo, Long datasetId, IModelCacheHelper modelCache) {
        // Adds to the rule's right data scope, keyed by right item member key, every member of
        // each cell that falls inside that item. Nothing is removed, so calls from the trust step
        // and from every page of upstream rules accumulate. Example: cells {Account=A1,Entity=E1}
        // and {Account=A2,Entity=E1} both matching item k give k -> {Account=[A1,A2],
        // Entity=[E1]}.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
        Map<String, Map<String, Set<String>>> rightMembers = ruleBo.getRightMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = ruleBo.getRuleRightItemDto();
        // toMap throws IllegalStateException if two right items share a member key.
        Map<String, RuleRightItemDto> collect = ruleRightItemDtoList.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));

        for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMembers.entrySet()) {
            String rightMemberKey = rightEntry.getKey();
            // Every key of the right members needs a right item, since its skip list is read next.
            RuleRightItemDto ruleRightItemDto = collect.get(rightMemberKey);

            List<String> skipDimList = ruleRightItemDto.getSkipDimList();
            Map<String, Set<String>> rightMemberScope = rightEntry.getValue();
            // No offset for this item leaves periods unshifted.
            Integer offset = ruleBo.getOffsetMap().get(rightMemberKey);
            for (BGCell cell : cells) {
                boolean hasFormulaRelate = hasFormulaRelate(leftMembers, rightMemberScope, skipDimList, cell, offset, modelCache);
                if (hasFormulaRelate) {
                    //加入右式公式范围
                    Map<String, Set<String>> rightDataScope = ruleBo.getRightDataScope().computeIfAbsent(rightMemberKey, v -> Maps.newHashMap());
                    cell.getMemberMap().forEach((dim, mem) -> {
                        rightDataScope.computeIfAbsent(dim, v -> Sets.newHashSet()).add(mem);
                    });
                }
            }
        }
    }

    /**
     * 计算左式范围
     */
    private Map<String, Set<String>> calcLeftScope(Map<String, Set<String>> exeScope, RuleBo ruleBo, RuleTemplateInfo ruleTemplateInfo, IModelCacheHelper modelCache) {
        // Same per-item computation as calcRuleExecutionScope, but every item reads the same
        // passed-in scope as its changed data, and the result is a new map returned to the caller
        // instead of being stored on the rule.
        List<RuleRightItemDto> ruleRightItemDto = ruleBo.getRuleRightItemDto();
        Map<String, Set<String>> leftScope = Maps.newHashMap();
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Map<String, Set<String>> rightEntryScope = getRightEntryScope(rightItemDto, ruleBo, exeScope, modelCache);
            unionRuleExecutionScope(rightEntryScope, leftScope);
        }
        //取消期间偏移
        if (!leftScope.isEmpty() && StringUtils.isNotBlank(ruleBo.getOffSuccessors())) {
            Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
            Set<String> templateBpMembers;
            if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                templateBpMembers = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                log.info(LOG_PREFIX + "有期间偏移取公式的期间范围:" + JSON.toJSONString(templateBpMembers));
            } else {
                //取报表的左式期间，本规则可能刚刚编辑过
                if (ruleTemplateInfo != null) {
                    templateBpMembers = ruleTemplateInfo.getTemplateScope().get(SysDimensionEnum.BudgetPeriod.getNumber());
                } else {
                    templateBpMembers = modelCache.getMembers(SysDimensionEnum.BudgetPeriod.getNumber()).stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                }
                log.info(LOG_PREFIX + "有期间偏移取报表模板的期间范围:" + JSON.toJSONString(templateBpMembers));
            }
            leftScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), templateBpMembers);
        }
        return leftScope;
    }


    /**
     * 判断单元格和公式是否有关系
     * cell每个维度的成员都须在公式右式（右式无则取左式）的成员内，跳过的维度除外，偏移的期间维按偏移后的成员比较
     */
    private boolean hasFormulaRelate(Map<String, Set<String>> leftScope, Map<String, Set<String>> rightScope, List<String> skipDimList, BGCell cell, Integer offset, IModelCacheHelper modelCache) {
        // Worked case: cell {Account=A1, BudgetPeriod=P3}, right Account={A1}, offset 1: the
        // period is shifted by -1 and compared with the right item's periods, or the left ones if
        // the right names none. A dimension named by neither side is no constraint, and a cell
        // with no members relates.
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();
            if (skipDimList != null && skipDimList.contains(dimNumber)) {
                continue;
            }
            Set<String> formulaMembers = rightScope.get(dimNumber);
            if (CollectionUtils.isEmpty(formulaMembers)) {
                formulaMembers = leftScope.get(dimNumber);
            }
            if (CollectionUtils.isEmpty(formulaMembers)) {
                continue;
            }
            String realMemberNumber = memberNumber;
            //当前维度作为周期维度被偏移了
            if (offset != null && offset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // If the shift yields nothing, the unshifted member is compared instead.
                Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, -offset);
                if (offsetMember != null) {
                    realMemberNumber = offsetMember.getNumber();
                }
            }
            // A single mismatching dimension rejects the cell.
            if (!formulaMembers.contains(realMemberNumber)) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject addNewLog(long modelId,
                                    RuleTemplateInfo ruleTemplateInfo,
                                    MutableGraph<GraphNode> exeGraph,
                                    MutableGraph<GraphNode> syncGraph,
                                    MutableGraph<GraphNode> asyncGraph,
                                    Map<Long, Set<String>> mapTemplateByRule,
                                    IModelCacheHelper modelCache,
                                    String sample,
                                    Long bizModelId) {
        // Builds and saves the run record in status "1" with counts and node lists of the whole,
        // sync and async graphs; the caller and execute later update and save this same object.
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance");
        dymLog.set("model", modelId);
        if (ruleTemplateInfo != null) {
            dymLog.set("template", ruleTemplateInfo.getTemplateId());
            if (ruleTemplateInfo.getTemplateScope() != null) {
                dymLog.set("templatescope", JSON.toJSONString(ruleTemplateInfo.getTemplateScope()));
            }
            Long currentEntityId = ruleTemplateInfo.getCurrentEntityId();
            if (currentEntityId != null) {
                // curentorg holds "number-name" of the current entity, set only if the member
                // resolves.
                Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityId);
                if (orgMember != null) {
                    dymLog.set("curentorg", orgMember.getNumber() + "-" + orgMember.getName());
                }
            }
            Set<String> entities = ruleTemplateInfo.getTemplateScope() == null ? null
                    : ruleTemplateInfo.getTemplateScope().get(SysDimensionEnum.Entity.getNumber());
            // submitorg uses the first entity of the template scope in set iteration order.
            if (CollectionUtils.isNotEmpty(entities)) {
                Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entities.iterator().next());
                if (orgMember != null) {
                    dymLog.set("submitorg", orgMember.getNumber() + "-" + orgMember.getName());
                }
            }
        }
        dymLog.set("bizmodel", bizModelId);
        //传入的数据采样
        dymLog.set("sample", sample);
        // Default run type; executeRuleChain overwrites it with its own exeType.
        dymLog.set("exetype", "1");
        dymLog.set("creator", UserUtils.getUserId());
        dymLog.set("createtime", new Date());
        dymLog.set("exegraph", exeGraph.toString());
        dymLog.set("rulecount", exeGraph.nodes().size());
        dymLog.set("synccount", syncGraph.nodes().size());
        dymLog.set("syncrule", syncGraph.nodes().toString());
        dymLog.set("asynccount", asyncGraph.nodes().size());
        dymLog.set("asyncrule", asyncGraph.nodes().toString());
        dymLog.set("executestatus", "1");
        dymLog.set("traceid", RequestContext.get().getTraceId());
        // Template numbers of all rules joined by commas; a template shared by several rules
        // appears once per rule.
        String reltemplate = mapTemplateByRule.values().stream().flatMap(Collection::stream).collect(Collectors.joining(","));
        dymLog.set("reltemplate", reltemplate);
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        String traceId = RequestContext.getOrCreate().getTraceId();
        // Old run records are deleted on a pool thread, with the trace id copied over.
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            delLog();
        });
        return dymLog;
    }

    /**
     * Deletes run records and their details created more than 15 days ago, judged in the system
     * default time zone; it acts on the first call and then on every 200th call.
     */
    private void delLog() {
        //每200次删一次
        if (delPos % 200 == 0) {
            LocalDateTime preDays = LocalDateTime.now().minusDays(15);
            Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
            String sqlMain = "delete from t_eb_rule_instance where fcreatetime < ?";
            String sqldetail = "delete from t_eb_rule_instance_detail where fcreatetime < ?";
            // Main and detail tables are cleared with the same cut-off in two separate statements.
            DB.execute(DBRoute.of("epm"), sqlMain, new Object[]{delDate});
            DB.execute(DBRoute.of("epm"), sqldetail, new Object[]{delDate});
            delPos = 0;
        }
        delPos++;
    }

    /**
     * Same scheme for error records: every 100th call, with a 30-day cut-off.
     */
    private void delErrorLog() {
        //每100次删一次
        if (delErrorLog % 100 == 0) {
            LocalDateTime preDays = LocalDateTime.now().minusDays(30);
            Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
            String sqlMain = "delete from t_eb_rule_error_log where fcreatetime < ?";
            DB.execute(DBRoute.of("epm"), sqlMain, new Object[]{delDate});
            delErrorLog = 0;
        }
        delErrorLog++;
    }

    /**
     * Creates a detail for one rule, linked to the run record by its id, with predecessor and
     * successor node numbers joined by commas; it is not saved here but collected by execute.
     */
    public DynamicObject getNewLogDetail(DynamicObject logMain, RuleBo exeRule, Set<GraphNode> predecessors, Set<GraphNode> successors, Map<Long, Set<String>> mapTemplateByRule) {
        Long ruleId = exeRule.getId();
        DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance_detail");
        logDetail.set("logid", logMain.getLong("id"));
        logDetail.set("rule", ruleId);
        logDetail.set("predecessors", predecessors.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining(",")));
        logDetail.set("successors", successors.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining(",")));
        //判断规则是否存在关联的模板
        if (mapTemplateByRule.containsKey(ruleId)) {
            Set<String> templates = mapTemplateByRule.get(ruleId);
            logDetail.set("reltemplate", String.join(",", templates));
        }
        logDetail.set("createtime", new Date());
        return logDetail;
    }

    /**
     * 映射每个规则所关联的模板
     */
    private Map<Long, Set<String>> mapTemplateByRule(long modelId, MutableGraph<GraphNode> exeGraph) {
        Set<Long> ruleIds = exeGraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select d.fbizrule as ruleid, t.fnumber as templatenumber from t_eb_leafbizruletempdis d").append(" inner join t_eb_template t on t.fid=d.ftemplate").append(" where").append(" t.fmodelid = ? ", new Object[]{modelId}).append(" and").appendIn("d.fbizrule", ruleIds.toArray());
        Map<Long, Set<String>> templateMap = Maps.newHashMap();
        // try-with-resources closes the DataSet once the rows are read.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Set<String> tempSet = templateMap.computeIfAbsent(row.getLong("ruleid"), v -> Sets.newHashSet());
                tempSet.add(row.getString("templatenumber"));
            }
        }
        return templateMap;
    }


    /**
     * Saves all details in one call; a null or empty list does nothing.
     */
    public void insertOrUpdateLogDetail(List<DynamicObject> logDetList) {
        if (CollectionUtils.isNotEmpty(logDetList)) {
            SaveServiceHelper.save(logDetList.toArray(new DynamicObject[logDetList.size()]));
        }
    }

}
