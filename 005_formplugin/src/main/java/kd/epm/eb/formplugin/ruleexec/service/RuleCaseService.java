/*
 * Builds and refreshes rule execution cases, each an ordered list of business rule ids for a model
 * and business model. Member ranges per dimension are resolved to leaf member numbers, the
 * business model's rule dependency graph is narrowed to rules relevant to those leaves, and the
 * narrowed graph is drained round by round into an execution order. A case is kept in memory only
 * (genVirtualCase), rebuilt from its stored ranges and saved with an update status written before
 * and after the work, or created from chosen rules plus the rules reachable from them in the
 * dependency graph. One shared instance is reached through getInstance, and the class holds no
 * mutable state between calls.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.LeafRuleTraceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.ExecCaseWizardStepEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.service.ExecuteRuleServiceImpl;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;

public class RuleCaseService {
    private static final Log log = LogFactory.getLog(ExecuteRuleServiceImpl.class);

    /**
     * Eagerly created single instance; the private constructor below keeps callers on getInstance.
     */
    private static final RuleCaseService instance = new RuleCaseService();

    private RuleCaseService() {
    }

    public static RuleCaseService getInstance() {
        return instance;
    }

    /**
     * 生成虚拟方案
     */
    public RuleCase genVirtualCase(Long modelId, Long bizModelId, Long datasetId, Map<String, Set<String>> execMemberMap) {

        // The case built here is never saved; only its ids, rows and status are filled in for the
        // caller.
        RuleCase ruleCase = new RuleCase();
        ruleCase.setModelId(modelId);
        ruleCase.setBizModelId(bizModelId);
        ruleCase.setDataSetId(datasetId);

        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
            MutableGraph<GraphNode> resultGraph = genGraph(bizModelId, modelCache, ruleDtoList, execMemberMap);
            // getSortedRuleId removes every node from resultGraph, so the graph cannot be reused
            // after this call.
            List<Long> sortedRuleId = RuleCaseService.getInstance().getSortedRuleId(resultGraph);

            // Collectors.toMap throws IllegalStateException on a repeated rule id; like any other
            // failure in this block it is caught below and turns into UPDATE_FAIL.
            Map<Long, RuleDto> objectMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, Function.identity()));
            // Rows follow the topological order from the graph, each mapped back to the cached
            // RuleDto with the same id.
            List<RuleRow> ruleRowList = sortedRuleId.stream().map(objectMap::get).map(RuleRow::new).collect(Collectors.toList());

            ruleCase.setRowList(ruleRowList);
            ruleCase.setStatus(CaseUpdateStatusEnum.UPDATE_END);
        }
        catch (Exception e) {
            log.error(e);
            // On failure the row list is left unset and the error is only logged, so callers must
            // check the status rather than expect an exception.
            ruleCase.setStatus(CaseUpdateStatusEnum.UPDATE_FAIL);
        }

        return ruleCase;
    }


    /**
     * 更新状态
     */
    public void updateStatus(Long modelId, Long bizModelId) {
        // Acts on every case of the model and business model pair at once: rows with status code
        // 'E' are moved to 'C', rows in any other status are untouched.
        String sql = "update t_eb_ruleexeccase set fupdatestatus = 'C' where fmodelid = ? and fbizmodelid = ? and fupdatestatus in ('E')";
        DB.execute(DBRoute.of("epm"), sql, new Object[]{modelId, bizModelId});
    }


    /**
     * Turns the request's member conditions into a map from dimension number to leaf member
     * numbers, then hands it to the private genGraph together with the cached rules of the
     * business model.
     */
    public MutableGraph<GraphNode> genGraph(RuleExecGenCaseRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(request.getModelId());
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(request.getBizModelId());
        Map<String, List<MemberCondition>> ranges = request.getRanges();
        Map<String, Set<String>> leafScope = new HashMap<>();
        ranges.forEach((dimensionNum, v) -> {
            // The view id is looked up per dimension from the business model, so the same member
            // number can expand differently under different business models.
            Long viewId = viewIds.get(dimensionNum);
            Set<String> dimRef = new HashSet<>();
            for (MemberCondition memberCondition : v) {
                if (memberCondition.isProp()) {
                    // 客户化属性筛选
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!", dimensionNum, memberCondition.getLongnumber()));
                    List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                    // Only leaf members are kept; a property that matches just parent members adds
                    // nothing to this dimension.
                    Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
                else {
                    // 直接筛选
                    String number = memberCondition.getNumber();
                    // ALL_DETAIL_INCLUDE asks for the member together with its descendants, and
                    // the leaf filter on the next line then drops every non-leaf.
                    List<Member> member = modelCache.getMember(dimensionNum, viewId, number, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
                    Set<String> memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            }

            // Checked per dimension after all of its conditions are merged; the unchecked
            // exception leaves forEach and aborts the whole graph build, so no partial scope is
            // returned.
            if (dimRef.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("成员范围中[%1]维度没有明细成员，生成执行方案失败。", "RuleCase_48", "epm-eb-formplugin", dimensionNum));
            }

            leafScope.put(dimensionNum, dimRef);
        });

        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(request.getBizModelId()).getRuleDtoList();
        return genGraph(request.getBizModelId(), modelCache, ruleDtoList, leafScope);
    }

    private MutableGraph<GraphNode> genGraph(Long bizModelId, IModelCacheHelper modelCache, List<RuleDto> ruleDtoList, Map<String, Set<String>> leafScope) {
        // Starts from the full dependency DAG of the business model; LeafRuleTraceHelper then
        // keeps only the part that matches the leaf scope and the given rules.
        MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelId);
        LeafRuleTraceHelper.LeafRuleTraceContext leafRuleTraceContext = new LeafRuleTraceHelper.LeafRuleTraceContext(leafScope, ruleDtoList, totalGraph, modelCache);
        MutableGraph<GraphNode> resultGraph = LeafRuleTraceHelper.findRuleToGraph(leafRuleTraceContext);
        return resultGraph;
    }


    /**
     * Drains the graph in rounds: each round appends the ids of the nodes returned by getZeroNodes
     * and removes those nodes, so the order within a round follows set iteration and the passed
     * graph ends up empty. Progress relies on getZeroNodes yielding at least one node while nodes
     * remain.
     */
    public List<Long> getSortedRuleId(MutableGraph<GraphNode> resultGraph) {
        List<Long> sortedRuleId = new LinkedList<>();

        while (!resultGraph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(resultGraph);
            for (GraphNode zeroNode : zeroNodes) {
                sortedRuleId.add((zeroNode.getNodeId()));
                resultGraph.removeNode(zeroNode);
            }
        }
        return sortedRuleId;
    }

    /**
     * 根据Number更新规则执行方案
     */
    public DynamicObject updateCaseEntity(Long modelId, String caseNumber) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("number", "=", caseNumber);
        // Only the id is queried here; the full entity with its entry collections is loaded on the
        // next line.
        DynamicObject one = QueryServiceHelper.queryOne("eb_ruleexeccase", "id", qfBuilder.toArray());

        DynamicObject doj = BusinessDataServiceHelper.loadSingle(one.getLong("id"), "eb_ruleexeccase");
        return updateCaseEntity(doj);
    }

    /**
     * 根据实体更新规则执行方案
     */
    public DynamicObject updateCaseEntity(DynamicObject doj) {
        // Runs only for a case waiting for update or whose last update failed; a case in any other
        // status, including one already in progress, is returned as given without being saved.
        if (CaseUpdateStatusEnum.UPDATE_WAIT.getCode().equals(doj.getString("updatestatus"))
                || CaseUpdateStatusEnum.UPDATE_FAIL.getCode().equals(doj.getString("updatestatus"))) {
            Date beforeDate = TimeServiceHelper.now();
            // The in-progress status and the cleared rule rows are saved before the long graph
            // work, so the stored case never shows stale rows next to the new status, and a second
            // call sees UPDATE_ING and skips the rebuild.
            doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_ING.getCode());
            doj.getDynamicObjectCollection("selectruleentity").clear();
            // save returns the stored copy, which replaces the local reference for all later reads
            // and writes.
            doj = SaveServiceHelper.save(new DynamicObject[]{doj})[0];

            try {
                Map<String, List<MemberCondition>> maps = new HashMap<>();
                DynamicObjectCollection rangeentity = doj.getDynamicObjectCollection("rangeentity");
                for (DynamicObject dynamicObject : rangeentity) {
                    String dimnumber = dynamicObject.getString("dimnumber");
                    String memberjson = dynamicObject.getString("memberjson");

                    // A range row with empty member JSON adds no entry for its dimension to the
                    // ranges map.
                    if (StringUtils.isNotEmpty(memberjson)) {
                        List<MemberCondition> memberList = JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() {
                        });
                        maps.put(dimnumber, memberList);
                    }
                }

                // Model, business model and dataset ids are read from the freshly saved entity,
                // not from the caller.
                RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(doj.getLong("model.id"), doj.getLong("bizmodel.id"), doj.getLong("dataset.id"));
                request.setRanges(maps);

                MutableGraph<GraphNode> resultGraph = RuleCaseService.getInstance().genGraph(request);
                List<Long> sortedRuleId = RuleCaseService.getInstance().getSortedRuleId(resultGraph);

                DynamicObjectCollection entity = doj.getDynamicObjectCollection("selectruleentity");
                for (Long ruleId : sortedRuleId) {
                    DynamicObject dynamicObject = entity.addNew();
                    // The rulename field holds the rule id; one row is added per rule in execution
                    // order.
                    dynamicObject.set("rulename", ruleId);
                }
                doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_END.getCode());
            }
            catch (Exception e) {
                log.error("updateCaseError", e);
                // A failed rebuild is stored as UPDATE_FAIL, which passes the status check above,
                // so a later call can try again.
                doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_FAIL.getCode());
            }
            Date now = TimeServiceHelper.now();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String formattedDate = sdf.format(now);
            // Elapsed milliseconds are rounded up to whole seconds: 1000 ms gives (1000 + 999) /
            // 1000 = 1, 1001 ms gives 2, and 0 ms gives 0.
            long diffInSeconds = (now.getTime() - beforeDate.getTime() + 999) / 1000;

            doj.set("updatedetail", ResManager.loadResFormat("更新时间: %1 耗时: %2 s", "RuleCase_49", "epm-eb-formplugin", formattedDate, diffInSeconds));
            doj.set("ruleupdatetime", now);
            // The second save stores the final status, the new rule rows, the timing text and the
            // update time together.
            doj = SaveServiceHelper.save(new DynamicObject[]{doj})[0];
        }

        return doj;
    }


    /**
     * 创建规则的执行方案
     */
    public DynamicObject createExecCase(Set<Long> ruleIdLongCollection) {
        // 04.0根据第1个规则ID查询模型
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        // The first element depends on the set's iteration order; this rule is only used to check
        // that the selection exists.
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fmodel")
                .whereEqual("fid", firstRuleIdLong)
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        // 04.1查询出所选的规则，和业务模型
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        // Holds only the ids that were actually found, which is later used to tell chosen rules
        // from extra ones pulled in by dependencies.
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream()
                .map(item -> item.getIdLong())
                .collect(Collectors.toSet());
        // The model and business model of the first returned row drive the cache reset, the
        // dependency graph and the header of the new case.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);

        // 04.1.0刷新缓存
        RuleCacheService
                .getInstance()
                .clearCache(ebBizruleset.getBizctrlrangeidLong());
        // 04.2获取完整的依赖关系
        MutableGraph<GraphNode> graph = RuleGraphService
                .getInstance()
                .getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());

        // 04.3图转换为图树排序
        MutableGraph<String> mutableGraph = GraphBuilder
                .directed()
                .allowsSelfLoops(false)
                .build();
        // Copies the graph into a string-keyed directed graph; because self-loops are not allowed,
        // Guava's putEdge would throw on an edge from a node to itself.
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()), ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        // 04.4只取所选规则可达的节点
        Set<String> reachableNodeSet = ruleIdLongSet
                .stream()
                .map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item)))
                .flatMap(item -> item.stream())
                .collect(Collectors.toSet());
        // The induced subgraph keeps only the edges whose two ends are both reachable.
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        // 04.5用依赖树进行排序
        List<String> ruldIdStringList = ruleIdLongCollection
                .stream()
                .map(item -> ObjUtils.getString(item))
                .collect(Collectors.toList());
        // Sorts by tree depth first, then by 1-based position in the caller's rule list, then by
        // the tree's own order. For example, with chosen rules [A, B] at the same depth, A gets
        // key 1, B gets key 2 and an extra dependent rule gets Integer.MAX_VALUE, so it comes
        // last.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator
                .comparing(RelationGraphNodePojoTree::getDeepInteger)
                .thenComparing(item -> {
                    // 用在规则列表中的索引
                    int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
                    if (indexInt < 0) {
                        return Integer.MAX_VALUE;
                    }
                    return indexInt + 1;
                })
                .thenComparing(RelationGraphNodePojoTree::getOrderInteger);
        // The tree is flattened into its items and the sentinel root is dropped before sorting,
        // leaving rule id strings that are parsed back to longs.
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree)
                .stream()
                // 过滤哨兵节点
                .filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator)
                .map(item -> ObjUtils.getLong(item.getCurrentString()))
                .collect(Collectors.toList());

        // 04.6依照排序重新读取规则
        List<EbBizruleset> needSortEbBizrulesetList =
                LambdaUtils.get(() -> {
                    // Extra ids are the rules on the dependency chain that were not chosen, and
                    // they are loaded with the same fields as the chosen ones.
                    List<Long> extraRuleIdLongList = sortedNodeIdLongList
                            .stream()
                            .filter(item -> !ruleIdLongSet.contains(item))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                        return ebBizrulesetList;
                    }
                    // 补充查询依赖链上额外的规则
                    List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                            .whereIn("fid", extraRuleIdLongList)
                            .toRowList();
                    if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                        return ebBizrulesetList;
                    }
                    else {
                        // ListUtils.union appends the extra rows after the chosen ones; the sort
                        // below fixes their final order.
                        return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
                    }
                });

        // 依照规则列表排序
        needSortEbBizrulesetList = needSortEbBizrulesetList
                .stream()
                .sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1))
                .collect(Collectors.toList());

        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        doj.set("id", GlobalIdUtil.genGlobalLongId());
        // The number is derived from the generated id with the prefix "ZD-", and the name repeats
        // the number.
        doj.set("number", "ZD-" + doj.get("id"));
        doj.set("name", doj.get("number"));
        doj.set("model", ebBizruleset.getModelLong());
        doj.set("bizmodel", ebBizruleset.getBizctrlrangeidLong());
        // A new case starts with status NONE, type RULE and its wizard on the Rule step, owned by
        // the current user.
        doj.set("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
        doj.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        doj.set("currstep", ExecCaseWizardStepEnum.Rule.getNumber());
        doj.set("creator", RequestContext.getOrCreate().getCurrUserId());
        DynamicObjectCollection ruleEntity = doj.getDynamicObjectCollection("selectruleentity");
        for (EbBizruleset bizruleset : needSortEbBizrulesetList) {
            DynamicObject childDoj = ruleEntity.addNew();
            childDoj.set("rulename", bizruleset.getIdLong());
        }

        // Saved once, with the header and all rule rows together; the stored copy is returned.
        doj = SaveServiceHelper.save(new DynamicObject[]{doj})[0];
        return doj;
    }

    public DynamicObject updateCaseStatus(Long caseId, CaseUpdateStatusEnum updateStatus, List<Long> sortedRuleId, Date beforeDate) {
        // A null or zero case id, or an id with no stored case, returns null without saving
        // anything.
        if (caseId != null && caseId != 0) {
            DynamicObject doj = BusinessDataServiceHelper.loadSingle(caseId, "eb_ruleexeccase");
            if(doj == null){
                return null;
            }
            doj.set("updatestatus", updateStatus.getCode());
            // With a null list only the status changes; otherwise the rows are replaced and the
            // update time and timing text are refreshed, which also requires a non-null
            // beforeDate.
            if (sortedRuleId != null) {
                DynamicObjectCollection entity = doj.getDynamicObjectCollection("selectruleentity");
                entity.clear();
                for (Long ruleId : sortedRuleId) {
                    DynamicObject dynamicObject = entity.addNew();
                    dynamicObject.set("rulename", ruleId);
                }
                doj.set("ruleupdatetime", TimeServiceHelper.now());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String formattedDate = sdf.format(doj.getDate("ruleupdatetime"));
                // Uses the same round-up to whole seconds as updateCaseEntity, measured from
                // beforeDate to the update time just set.
                long diffInSeconds = (doj.getDate("ruleupdatetime").getTime() - beforeDate.getTime() + 999) / 1000;
                doj.set("updatedetail", ResManager.loadResFormat("更新时间: %1 耗时: %2 s", "RuleCase_49", "epm-eb-formplugin", formattedDate, diffInSeconds));
            }
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{doj});
            return (DynamicObject) save[0];
        }
        return null;
    }
}
