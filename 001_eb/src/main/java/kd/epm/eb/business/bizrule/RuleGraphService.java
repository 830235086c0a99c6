/*
 * Builds, stores and queries the dependency graph between the business rules of a business model,
 * where an edge from rule A to rule B means B is a successor of A. The update methods compare
 * every enabled rule pair on a thread pool and turn offset successors that close no loop into
 * successors. They then write the comma-joined lists back to t_eb_bizruleset and clear the rule
 * cache. Readers rebuild the graph from those saved lists through getDagGraphByBizmodel and cut it
 * with getSubExecutionGraph or getSyncGraph. Loops are reported as KDBizException naming the rule
 * numbers involved.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则 执行规则拓扑服务类
 */
public class RuleGraphService {

    private static final Log log = LogFactory.getLog(RuleGraphService.class);

    /**
     * Holder class: the JVM initializes it on the first getInstance call, which creates the single
     * instance lazily and exactly once.
     */
    private static class InnerClass {
        private static RuleGraphService instance = new RuleGraphService();
    }

    public static RuleGraphService getInstance() {
        return RuleGraphService.InnerClass.instance;
    }

    private RuleGraphService() {
    }

    /**
     * 按模型变更信息，所有子业务规则方案的业务规则相关关系信息。
     */
    public void updateGraphByModel(long modelId) {
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }

        // Each business model is rebuilt with a null rule set, so filterRelationRule returns an
        // inactive tester and every enabled pair is compared.
        for (Long bizmodelId : bizmodelIds) {
            this.updateGraphByBizCtrlRange(bizmodelId, null, modelId);
            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId);
        }
    }

    /**
     * 按业务规则方案，重新梳理业务规则相关关系信息。
     *
     * @param currRuleIds 更新图结构的关联业务规则ID
     */
    public void updateGraphByBizCtrlRange(long bizModelId, Set<Long> currRuleIds, Long modelId) {

        // Enabled and disabled rules are both passed on; the overload below filters by status
        // itself.
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizModelId, null, null);
        if (allRules.isEmpty()) {
            log.info("查询不到规则");
            return;
        }

        updateGraphByBizCtrlRange(bizModelId, allRules, currRuleIds, modelId);
    }

    public void updateGraphByBizCtrlRange(long bizModelId, List<RuleDto> allRules, Set<Long> currRuleIds, Long modelId) {
        // When no rule is enabled, only the cache is cleared and nothing is written to the table.
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(enableRules)) {
            log.info("enableRules 为空");
            RuleCacheService.getInstance().clearCache(bizModelId);
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        //预计算所有的维度右成员
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);

        // Runs before the enabled filter because it may strip current rule ids from the saved
        // successors of these copies and reads the first rule for the model id; copyRules is
        // non-empty here since enableRules is.
        AccountRelationTester accountRelationTester = filterRelationRule(copyRules, currRuleIds);

        List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

        List<GraphNode> nodes = this.buildAdjNodeList(enableCopyRules, modelCache, accountRelationTester);
        // The graph is only logged, but building it also rejects duplicate rule ids and self edges
        // before any row is updated.
        MutableGraph<GraphNode> graph = buildDagGraph(nodes);
        log.info("构造DAG图:" + graph);

        List<Object[]> adjObjs = new ArrayList<>(10);
        for (GraphNode node : nodes) {
            Long ruleId = node.getNodeId();

            // Each Long becomes its string form, so successors 3 and 7 are stored as "3,7" in the
            // set's iteration order; an empty set stores an empty string.
            List<String> successors = node.getSuccessors().stream().map(e -> e + "").collect(Collectors.toList());
            List<String> offSuccessors = node.getOffsetSuccessors().stream().map(e -> e + "").collect(Collectors.toList());
            adjObjs.add(new Object[]{String.join(",", successors), String.join(",", offSuccessors), ruleId});
        }

        String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
        // One batch row per enabled rule, with parameters in the order successors, offset
        // successors, id; rows of disabled rules are not updated.
        DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);

        //更新缓存
        RuleCacheService.getInstance().clearCache(bizModelId);
    }


    /**
     * Nodes with no incoming edge, the possible starting points of a run.
     */
    public Set<GraphNode> getZeroNodes(Graph<GraphNode> graph) {
        return graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
    }


    public MutableGraph<GraphNode> getSyncGraph(Collection<GraphNode> templateNodes, MutableGraph<GraphNode> graph,
                                                RuleTemplateInfo ruleTemplateInfo, List<RuleDto> allEnableRule) {
        // No start nodes gives an empty graph rather than an error.
        if(CollectionUtils.isEmpty(templateNodes)){
            return initEmptyGraph();
        }

        // Transposed so reachability walks from each template node to the rules it depends on;
        // every template node must be in graph, or Guava's reachableNodes throws.
        Graph<GraphNode> transpose = Graphs.transpose(graph);
        log.info("反转图transposeGraph:" + transpose);
        MutableGraph<GraphNode> subTransposeGraph = getSubGraphForStarNode(templateNodes, transpose);

        Set<GraphNode> filterNodes = Sets.newHashSet();
        // Without template info or scope, filterNodes stays empty and the result has no nodes.
        if(ruleTemplateInfo != null && ruleTemplateInfo.getTemplateScope() != null) {
            Map<Long, RuleDto> ruleMap = allEnableRule.stream().collect(Collectors.toMap(RuleDto::getId, e -> e));
            Map<String, Set<String>> templateScope = ruleTemplateInfo.getTemplateScope();
            MutableGraph<GraphNode> tempGraph = Graphs.copyOf(subTransposeGraph);

            // Peels the transposed copy from nodes with no incoming edge; each pass removes at
            // least one node so the loop ends, and it relies on the copy being acyclic so such a
            // node exists. Which zero node is taken depends on hash set order.
            while (!tempGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = this.getZeroNodes(tempGraph);
                //每次都得到合适的入度为0的节点
                GraphNode zNode = zeroNodes.iterator().next();
                RuleDto nodeRule = ruleMap.get(zNode.getNodeId());
                boolean relate = RuleRelationService.getInstance().checkRelate(nodeRule.getLeftMembers(), templateScope);
                // A rule whose left members touch the template scope keeps itself and every rule
                // it reaches in the transposed graph, the rules it depends on; these are removed
                // so they are not tested again.
                if(relate) {
                    Set<GraphNode> reachableNodes = Graphs.reachableNodes(tempGraph, zNode);
                    filterNodes.addAll(reachableNodes);

                    tempGraph.removeNode(zNode);
                    reachableNodes.forEach(tempGraph::removeNode);
                } else {
                    tempGraph.removeNode(zNode);
                }
            }
        }

        // Transposed back and copied, so callers get the original edge direction in a graph
        // independent of the views.
        MutableGraph<GraphNode> filterGraph = getSubGraphForStarNode(filterNodes, subTransposeGraph);
        return Graphs.copyOf(Graphs.transpose(filterGraph));
    }

    public MutableGraph<GraphNode> initEmptyGraph() {
        return GraphBuilder.directed().allowsSelfLoops(false).build();
    }

    /**
     * 得到从 ruleIds 对应节点出发可达的子图
     */
    public MutableGraph<GraphNode> getSubExecutionGraph(Collection<Long> ruleIds, MutableGraph<GraphNode> graph) {
        // Bare nodes carrying only the id serve as start points, so finding them in graph depends
        // on how GraphNode defines equality.
        List<GraphNode> nodes = new ArrayList<>(ruleIds.size());
        for (Long ruleId : ruleIds) {
            GraphNode obj = new GraphNode(ruleId);
            nodes.add(obj);
        }
        return getSubGraphForStarNode(nodes, graph);
    }

    /**
     * 查询从指定节点出发可达的节点构成的子图
     */
    public MutableGraph<GraphNode> getSubGraphForStarNode(Collection<GraphNode> nodes, Graph<GraphNode> graph) {
        Set<GraphNode> nodeSet = new HashSet<>(16);

        for (GraphNode node : nodes) {
            //目标节点
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, node);
            nodeSet.addAll(reachableNodes);
        }
        return Graphs.inducedSubgraph(graph, nodeSet);
    }


    public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizmodelId) {
        // Reads the locally cached rule list; an empty list gives an empty graph instead of the
        // exception the list overload throws.
        RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
        if (CollectionUtils.isEmpty(ruleCacheContext.getRuleDtoList())) {
            return this.initEmptyGraph();
        }

        return this.getDagGraphByBizmodel(ruleCacheContext.getRuleDtoList());
    }


    /**
     * 返回业务规则关系图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> ruleDtos) {
        if (CollectionUtils.isEmpty(ruleDtos)) {
            throw new KDBizException(ResManager.loadKDString("规则列表不能为空。", "RuleGraphService_0", "epm-eb-business"));
        }

        // Uses the successors already saved on each rule rather than recomputing them, so the
        // graph reflects the last update run.
        List<GraphNode> nodes = this.getAdjNodeList(ruleDtos);

        Long modelId = ruleDtos.get(0).getModelId();
        QFilter filter = new QFilter("modelid", "=", modelId);

        MutableGraph<GraphNode> graph = buildDagGraph(nodes);
        return graph;
    }

    /**
     * 查询并初始化规则之间的后继关系
     *
     * @param ruleDtos 启用的规则
     */
    public List<GraphNode> buildAdjNodeList(List<RuleDto> ruleDtos, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester) {
        // Concurrent sets because many pool tasks add nodes and messages at once.
        ConcurrentHashSet<GraphNode> nodes = new ConcurrentHashSet<>();
        ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);

        Set<Long> enableSet = ruleDtos.stream().map(RuleDto::getId).collect(Collectors.toSet());

        //定义倒计锁,主要用于线程同步
        CountDownLatch latch = new CountDownLatch(ruleDtos.size());
        // The caller's trace id is copied into each pool thread so its log lines stay grouped.
        String traceId = RequestContext.getOrCreate().getTraceId();
        for (RuleDto preNode : ruleDtos) {

            // Each task compares one rule with every rule, itself included, so n rules cost up to
            // n squared isRuleSuccessor calls spread over the pool.
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                GraphNode preGraphNode = new GraphNode(preNode.getId(), preNode.getNumber(), preNode.getName());

                try {
                    for (RuleDto nextNode : ruleDtos) {
                        //已科目做校验，不相关，直接略过
                        if (accountRelationTester.isInit()) {
                            if(!accountRelationTester.testRelation(preNode.getId(), nextNode.getId())) {
                                continue;
                            }
                        }

                        // The return value picks the relation: Integer.MAX_VALUE means unrelated,
                        // 0 a direct successor, any other value an offset successor held apart
                        // until resetOffsetSuccessor2Successor decides.
                        int isSuccessor = RuleRelationService.getInstance().isRuleSuccessor(preNode, nextNode, modelCache);
                        if (isSuccessor == Integer.MAX_VALUE) {
                            continue;
                        }

                        if (isSuccessor == 0) {
                            if (!preNode.getId().equals(nextNode.getId())) {
                                preGraphNode.addSuccessor(nextNode.getId());
                            } else {//自循环, 抛异常
                                // A direct self relation is allowed only for rules marked skipSelf
                                // and then adds no edge; otherwise the task fails.
                                if (!preNode.isSkipSelf()) {
                                    throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖", "RuleGraphService_4", "epm-eb-business", preNode.getNumber()));
                                }
                            }
                        } else {
                            preGraphNode.addOffsetSuccessor(nextNode.getId());
                        }
                    }

                    if (accountRelationTester.isInit()) {
                        // Rules outside the current set were only tested against related rules, so
                        // their previously saved successors are restored, keeping only ids still
                        // enabled.
                        if (!accountRelationTester.testCurrent(preGraphNode.getNodeId()) && StringUtils.isNotBlank(preNode.getSuccessors())) {
                            //之前查询的后继
                            String[] split = StringUtils.split(preNode.getSuccessors(), ",");
                            for (String s : split) {
                                long successorId = Long.parseLong(s);
                                if (enableSet.contains(successorId)) {
                                    preGraphNode.addSuccessor(successorId);
                                }
                            }
                        }
                    }

                    nodes.add(preGraphNode);

                } catch (Exception e) {
                    log.error("业务规则处理后继出错", e);
                    errorMsg.add(e.getMessage());
                    return;
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business"));
        }

        // All task messages are joined with "!" into one business exception, so no partial node
        // list is returned.
        if(!errorMsg.isEmpty()) {
            StringBuffer msgString = new StringBuffer();
            for (String msg : errorMsg) {
                msgString.append(msg).append("!");
            }
            throw new KDBizException(ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business"));
        }

        // Mutates the collected nodes in place before they are copied into the returned list.
        this.resetOffsetSuccessor2Successor(nodes, ruleDtos, modelCache);

        return new ArrayList<>(nodes);
    }

    /**
     * 从所有规则的后继中剔除当前规则
     */
    private void delPredecessor(List<RuleDto> ruleDtos, Set<Long> currRules) {
        // Rewrites each rule's successors string through a set, so order may change; e.g. "3,5,7"
        // with current rule 5 becomes 3 and 7 joined by a comma. A null successors string is left
        // as it is.
        for(Long currRule : currRules) {
            ruleDtos.forEach(r -> {
                String[] split = StringUtils.split(r.getSuccessors(), ",");
                if(split != null){
                    Set<String> exculde = Arrays.stream(split).filter(e -> !e.equals(currRule + "")).collect(Collectors.toSet());
                    r.setSuccessors(String.join(",", exculde));
                }
            });
        }
    }

    private AccountRelationTester filterRelationRule(List<RuleDto> ruleList, Set<Long> currRules) {
        // The partswitch flag from the model's rule parameters turns on partial testing; when it
        // is off or absent, or no current rules are given, an inactive tester lets every pair be
        // compared.
        Map paramMap = ControlParamsSettingUtil.getParamMap(ruleList.get(0).getModelId(), ParamTreeTypeEnum.BGMD_RULE.getCode());
        boolean partSwitch = false;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("partswitch"))) {
            partSwitch = (Boolean) paramMap.get("partswitch");
        }
        if (!partSwitch) {
            return new AccountRelationTester(false);
        }

        if (CollectionUtils.isEmpty(currRules)) {
            return new AccountRelationTester(false);
        }

        AccountRelationTester accountRelationTester = new AccountRelationTester(true);
        //剔除后继
        this.delPredecessor(ruleList, currRules);
        accountRelationTester.setCurrentRule(new HashSet<>(currRules));

        List<RuleDto> currRuleList = ruleList.stream().filter(e -> currRules.contains(e.getId())).collect(Collectors.toList());
        for (RuleDto currRule : currRuleList) {
            //被测规则左成员
            Set<String> needTestLeftAccountMemberSet = currRule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
            //被测规则参数引用后留在右边的成员
            Map<String, Map<String, Set<String>>> currRightRefMembers = currRule.getRightMembers();
            // Right account members of the current rule; a reference map without the account
            // dimension counts as reading the current rule's own left accounts.
            Set<String> needTestRightAccountMemberSet = currRightRefMembers.values().stream()
                    .flatMap(e -> {
                        Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
                        return Optional.ofNullable(members).orElse(needTestLeftAccountMemberSet).stream();
                    })
                    .collect(Collectors.toSet());

            for (RuleDto rule : ruleList) {
                Set<String> verifiedLeftAccountMemberSet = rule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
                // A rule writing an account the current rule reads becomes a precursor. E.g.
                // current rule sets A from B: a rule writing B is a precursor, a rule reading A is
                // a successor.
                if (!Sets.intersection(needTestRightAccountMemberSet, verifiedLeftAccountMemberSet).isEmpty()) {
                    accountRelationTester.addPrecursor(rule.getId());
                }

                Set<String> rightMemberSet =
                        rule.getRightMembers().values().stream()
                                .flatMap(e -> {
                                    Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
                                    // The same fallback uses the current rule's left accounts, so
                                    // such a rule counts as a successor whenever those are
                                    // non-empty.
                                    return Optional.ofNullable(members).orElse(needTestLeftAccountMemberSet).stream();
                                })
                                .collect(Collectors.toSet());


                if (!Sets.intersection(rightMemberSet, needTestLeftAccountMemberSet).isEmpty()) {
                    accountRelationTester.addSuccessor(rule.getId());
                }
            }
        }

        return accountRelationTester;
    }


    /**
     * 将不会形成循环的偏移后继转为后继；未允许循环时先校验循环依赖
     */
    private void resetOffsetSuccessor2Successor(Set<GraphNode> nodes, List<RuleDto> ruleDtos, IModelCacheHelper modelCache) {
        // Graph of direct successors only; offset successors are not edges yet.
        Map<Long, RuleDto> ruleDtoMap = ruleDtos.stream().collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
        MutableGraph<GraphNode> graph = buildDagGraph(nodes);

        QFilter qFilter = new QFilter("modelid", "=", modelCache.getModelobj().getId());
        // The cyclicswitch flag of eb_ruleparamconfig for the model decides whether loops are
        // allowed; with no config row they are not, and validCycle throws on the first loop.
        DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean allowCycle = false;
        if (obj != null) {
            allowCycle = obj.getBoolean("cyclicswitch");
        }
        if (!allowCycle) {
            MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
            this.validCycle(originExeGraph);
        }


        // E.g. A has offset successor B: if B already reaches A, the link stays an offset
        // successor; otherwise A to B is added to the node and the graph, so later checks in this
        // loop see the new edge.
        for (GraphNode currNode : nodes) {
            Set<Long> offsetSuccessors = currNode.getOffsetSuccessors();
            if (CollectionUtils.isEmpty(offsetSuccessors)) {
                continue;
            }

            Iterator<Long> ite = offsetSuccessors.iterator();
            while (ite.hasNext()) {
                Long offsetSuccessor = ite.next();
                // A self offset link stays in the offset set and gets no edge.
                if (offsetSuccessor.equals(currNode.getNodeId())) {
                    continue;
                }
                //从dagGraph找下一个节点
                GraphNode offNode = new GraphNode(offsetSuccessor);

                //当前节点不能从偏移节点到达时才转为后继，避免形成循环
                Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, offNode);
                if (!reachNodes.contains(currNode)) {
                    currNode.getSuccessors().add(offsetSuccessor);

                    //新增successor的边
                    if (!currNode.equals(offNode)) {
                        graph.putEdge(currNode, offNode);
                    }

                    // Removed through the iterator so the set can change while it is walked.
                    ite.remove();
                }
            }
        }
    }


    /**
     * 根据规则已保存的后继构造节点列表
     */
    private List<GraphNode> getAdjNodeList(List<RuleDto> ruleDtos) {
        List<GraphNode> nodes = new ArrayList<>(10);
        for (RuleDto currRule : ruleDtos) {
            GraphNode node = new GraphNode(currRule.getId(), currRule.getNumber(), currRule.getName());
            String successors = currRule.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                // Ids are parsed with Long.parseLong, so a non-numeric entry throws
                // NumberFormatException.
                for (String su : StringUtils.split(successors, ",")) {
                    node.addSuccessor(Long.parseLong(su));
                }
            }

            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 构造可执行的graph
     */
    public MutableGraph<GraphNode> buildDagGraph(Collection<GraphNode> nodes) {
        MutableGraph<GraphNode> graph = initEmptyGraph();
        if (CollectionUtils.isEmpty(nodes)) {
            return graph;
        }
        // Duplicate node ids fail in the merge function with a business exception.
        Map<Long, GraphNode> ruleMap = nodes.stream().collect(Collectors.toMap(GraphNode::getNodeId, e -> e, (v1, v2) -> {
            throw new KDBizException(ResManager.loadKDString("nodes节点列表里面有重复节点", "RuleGraphService_1", "epm-eb-business"));
        }));

        for (GraphNode node : nodes) {
            if (!graph.nodes().contains(node)) {
                graph.addNode(node);
            }

            for (Long successorRuleId : node.getSuccessors()) {
                GraphNode n1 = ruleMap.get(successorRuleId);
                // Successor ids outside the node list get no edge and only a warning.
                if (n1 == null) {
                    //后继节点不存在时只记录日志，不做异常抛出
                    log.warn("规则后继节点不存异常。节点id:{}", successorRuleId);
                    continue;
                }

                // Checked here to give a business message; the graph disallows self loops, so
                // putEdge would throw otherwise.
                if (node.getNodeId().equals(n1.getNodeId())) {
                    //自循环时，throw new KDBizException
                    throw new KDBizException(ResManager.loadResFormat("规则：%s存在自循环", "RuleGraphService_2", "epm-eb-business", n1.getNodeNumber()));
                }

                graph.putEdge(node, n1);
            }

        }

        // Returns a copy, so later changes to the result do not reach the working graph.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
        log.info("graph创建成功:" + originExeGraph);

        return originExeGraph;
    }


    /**
     * 判断是否存在可达关系的循环路径
     */
    public void validCycle(MutableGraph<GraphNode> graph) {
        // For each node, any other reachable node that can reach it back proves a loop; only the
        // first loop found is reported. Reachability is recomputed for each pair, which grows fast
        // with many rules.
        for (GraphNode node : graph.nodes()) {
            //找node的可达节点
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, node);
            //遍历每一个可达节点的可达节点中，如果找到了node节点，说明存在循环
            for (GraphNode reachNode : reachNodes) {
                if (reachNode.equals(node)) {
                    continue;
                }
                Set<GraphNode> subReachNodes = Graphs.reachableNodes(graph, reachNode);
                if (subReachNodes.contains(node)) {
                    //找出完整可达循环节点
                    List<GraphNode> pathList = new ArrayList<>(10);
                    // Starts the path at the node itself, so the message begins and ends with the
                    // same rule number.
                    getCyclePath(graph, node, node, pathList);

                    String pathStr = pathList.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining("->"));
                    throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖", "RuleGraphService_4", "epm-eb-business", pathStr));
                }
            }
        }

    }

    /**
     * 从 nextStartNode 开始，沿可回到 originNode 的后继收集循环路径
     *
     * @param graph         业务规则图结构
     */
    public void getCyclePath(MutableGraph<GraphNode> graph, GraphNode originNode, GraphNode nextStartNode, List<GraphNode> pathList) {
        // E.g. A to B to C to A from A: A is added, B is entered since it reaches A, then C, whose
        // successors contain A, so the path is A, B, C, A, shown as A->B->C->A.
        pathList.add(nextStartNode);

        Set<GraphNode> successors = graph.successors(nextStartNode);
        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        }

        for (GraphNode successor : successors) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, successor);

            // Follows only the first successor that still reaches the origin and is not on the
            // path, so one loop is traced, not all of them.
            if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                getCyclePath(graph, originNode, successor, pathList);
                break;
            }
        }

    }

}
