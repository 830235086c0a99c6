/*
 * Traces which business rules feed a target scope. It starts from rules whose left side overlaps
 * that scope, then walks to the rules that compute their right-side inputs. findRuleToGraph(ctx)
 * seeds the trace, and the private overload recurses depth first. findRightRules turns one rule's
 * right-side references into a scope, and matchRules picks the rules whose left members intersect
 * it. Visited rules collect in the context's exec graph, and the result is the part of the
 * context's full rule graph induced by them.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.lang3.StringUtils;

public class LeafRuleTraceHelper {
    public static MutableGraph<GraphNode> findRuleToGraph(LeafRuleTraceContext ctx) {
        // matchRules reads beMatchRules, so it must be set before the first match; here every rule
        // is a candidate.
        ctx.setBeMatchRules(ctx.getAllRules());
        // 匹配与左侧范围有交集的规则
        List<RuleNodeBo> matchRules = matchRules(ctx, ctx.getLeftScope());
        MutableGraph<RuleNodeBo> execGraph = ctx.getExecGraph();
        for (RuleNodeBo rule : matchRules) {
            // All seed rules are added before any recursion, so the id check in the recursive
            // overload already sees every seed and never re-adds one as a dependency.
            execGraph.addNode(rule);
        }
        for (RuleNodeBo rule : matchRules) {
            findRuleToGraph(ctx, rule);
        }
        // Only which rules were reached matters from here on. Edges of the returned graph come
        // from ctx's graph between those rules, not from the exec graph. Each GraphNode built must
        // equal a node of that graph, or Guava's inducedSubgraph throws IllegalArgumentException.
        Set<GraphNode> nodeSet = new HashSet<>(16);
        for (RuleNodeBo node : execGraph.nodes()) {
            nodeSet.add(new GraphNode(node.getRuleDto().getId(), node.getRuleDto().getNumber()));
        }
        MutableGraph<GraphNode> graph = ctx.getGraph();
        return Graphs.inducedSubgraph(graph, nodeSet);
    }
    private static void findRuleToGraph(LeafRuleTraceContext ctx,
                                        RuleNodeBo currRule) {
        List<RuleNodeBo> rightRules = findRightRules(ctx, currRule);
        if (rightRules.isEmpty()) {
            return;
        }
        MutableGraph<RuleNodeBo> graph = ctx.getExecGraph();
        Set<RuleNodeBo> nodes = graph.nodes();
        for (RuleNodeBo rightRule : rightRules) {
            // A rule is skipped when any node already in the exec graph has an id starting with
            // its id, which includes the rule itself. This stops cycles and self-references; the
            // graph forbids self-loops, so putEdge would otherwise throw. A rule reached from two
            // parents keeps only the edge from the first.
            String ruleId = rightRule.getRuleId();
            // 图中已有相同规则ID前缀的节点时跳过
            Set<RuleNodeBo> sameRules = nodes.stream()
                    .filter(e -> StringUtils.startsWith(e.getRuleId(), ruleId))
                    .collect(Collectors.toSet());
            if (!sameRules.isEmpty()) {
                continue;
            }
            graph.addNode(rightRule);
            graph.putEdge(currRule, rightRule);
            findRuleToGraph(ctx, rightRule);
        }
    }
    private static List<RuleNodeBo> findRightRules(LeafRuleTraceContext ctx,
                                                   RuleNodeBo currRule) {
        List<RuleNodeBo> rightRules = Lists.newArrayList();
        RuleDto ruleDto = currRule.getRuleDto();
        // leftScope is what the rule declares. leftCalcScope is the member info of the calc
        // request that matchRules built from the scope the rule actually matched.
        Map<String, Set<String>> leftScope = ruleDto.getLeftMembers();
        Map<String, Set<String>> leftCalcScope = currRule.getCalcRequest()
                .getMemberInfo();
        IModelCacheHelper modelCache = ctx.getModelCache();
        // Each right-side item is resolved separately, against the dimensions of its own dataset,
        // and the rules matched for all items are concatenated. Duplicates are left for the
        // caller's id check.
        for (RuleRightItemDto rightItemDto : ruleDto.getRuleRightItemDto()) {
            Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
            Map<String, Set<String>> refMemberMap = rightMembers.get(rightItemDto.getMemberKey());
            Map<String, Set<String>> rightRuleScope = Maps.newLinkedHashMap();
            Long rightDataSetId = rightItemDto.getDataSetId();
            List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
            for (Dimension dimension : rightDimensionList) {
                String rDimNumber = dimension.getNumber();
                Set<String> rSet = refMemberMap.get(rDimNumber);
                Set<String> lSet = leftScope.get(rDimNumber);
                Set<String> lCSet = leftCalcScope.get(rDimNumber);
                // Members are chosen per dimension by precedence: those the right item references,
                // else those the current rule calculated, else its declared left members, else the
                // dimension's none member. Example: if the right item names only Account, Entity
                // comes from the calc scope, which is already narrowed to the entities the current
                // rule matched.
                if (rSet != null) {
                    rightRuleScope.put(rDimNumber, rSet);
                } else if (lCSet != null) {
                    // 单独处理上一轮已计算的成员结果
                    rightRuleScope.put(rDimNumber, lCSet);
                } else if (lSet != null) {
                    rightRuleScope.put(rDimNumber, lSet);
                } else {
                    String noneNumber = modelCache.getDimension(rDimNumber).getNoneNumber();
                    rightRuleScope.put(rDimNumber, Collections.singleton(noneNumber));
                }
                // 期间偏移
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rDimNumber)
                        && rightItemDto.getPeriodOffset() != null
                        && rightItemDto.getPeriodOffset() != 0) {
                    // A non-zero offset shifts every chosen period by that many members through
                    // the model cache. Periods with no member at the offset are dropped, so the
                    // set can end up empty.
                    Set<String> bpSet = rightRuleScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    Set<String> bpNewSet = Sets.newHashSet();
                    for (String bp : bpSet) {
                        Member bpMember = modelCache.getMemberOffset(
                                SysDimensionEnum.BudgetPeriod.getNumber(),
                                bp,
                                rightItemDto.getPeriodOffset());
                        if (bpMember != null) {
                            bpNewSet.add(bpMember.getNumber());
                        }
                    }
                    rightRuleScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNewSet);
                }
            }
            List<RuleNodeBo> matchRules = matchRules(ctx, rightRuleScope);
            rightRules.addAll(matchRules);
        }
        return rightRules;
    }
    /**
     * Scope dimensions the rule does not restrict pass through unchanged, restricted ones are
     * intersected, and one empty intersection rejects the rule. Dimensions the rule restricts but
     * the scope lacks are not checked. Example: scope Account {A1, A2}, Entity {E1} against a rule
     * with left Account {A2, A3} gives execution scope Account {A2}, Entity {E1}; a rule with
     * Account {A3} is rejected.
     */
    private static List<RuleNodeBo> matchRules(LeafRuleTraceContext traceRuleContext, Map<String, Set<String>> leftScope) {
        IModelCacheHelper modelCache = traceRuleContext.getModelCache();
        List<RuleDto> beMatchRules = traceRuleContext.beMatchRules;
        List<RuleNodeBo> ruleList = Lists.newArrayList();
        Set<Long> unMatchSet = Sets.newHashSet();
        for (RuleDto rule : beMatchRules) {
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            for (Map.Entry<String, Set<String>> entry : leftScope.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                Set<String> ruleMembers = leftMembers.get(dimNumber);
                // 规则未限定该维度时沿用传入的范围
                if (ruleMembers == null) {
                    exeScope.put(dimNumber, memSet);
                    continue;
                }
                // Guava's intersection is a view over both sets, not a copy.
                Sets.SetView<String> interSet = Sets.intersection(memSet, ruleMembers);
                if (interSet.isEmpty()) {
                    unMatchSet.add(rule.getId());
                    break;
                }
                exeScope.put(dimNumber, interSet);
            }
            if (!unMatchSet.contains(rule.getId())) {
                // The dataset comes from the first Account member of the execution scope, so the
                // scope must contain the Account dimension. With several members, which one is
                // picked depends on set iteration order.
                Long dsId = modelCache
                        .getMember(SysDimensionEnum.Account.getNumber(), exeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId, exeScope, Collections.singletonList(rule));
                String ruleId = rule.getId().toString();
                ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
            }
        }
        return ruleList;
    }
    /**
     * Mutable state shared across one trace. leftScope seeds it, and beMatchRules is the candidate
     * list matchRules filters. graph is the full rule graph the result is cut from, and execGraph,
     * a directed graph without self-loops, records which rule led to which.
     */
    public static class LeafRuleTraceContext {
        private Map<String, Set<String>> leftScope;
        private List<RuleDto> allRules;
        MutableGraph<GraphNode> graph;
        private IModelCacheHelper modelCache;
        // 待过滤的规则集合
        private List<RuleDto> beMatchRules;
        // 记录规则的传递顺序
        private MutableGraph<RuleNodeBo> execGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        public LeafRuleTraceContext(Map<String, Set<String>> leftScope,
                                    List<RuleDto> allRules,
                                    MutableGraph<GraphNode> graph,
                                    IModelCacheHelper modelCache) {
            this.leftScope = leftScope;
            this.allRules = allRules;
            this.graph = graph;
            this.modelCache = modelCache;
        }
        public List<RuleDto> getAllRules() {
            return allRules;
        }
        public void setAllRules(List<RuleDto> allRules) {
            this.allRules = allRules;
        }
        public IModelCacheHelper getModelCache() {
            return modelCache;
        }
        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }
        public MutableGraph<GraphNode> getGraph() {
            return graph;
        }
        public void setGraph(MutableGraph<GraphNode> graph) {
            this.graph = graph;
        }
        public MutableGraph<RuleNodeBo> getExecGraph() {
            return execGraph;
        }
        public void setExecGraph(MutableGraph<RuleNodeBo> execGraph) {
            this.execGraph = execGraph;
        }
        public Map<String, Set<String>> getLeftScope() {
            return leftScope;
        }
        public void setLeftScope(Map<String, Set<String>> leftScope) {
            this.leftScope = leftScope;
        }
        public List<RuleDto> getBeMatchRules() {
            return beMatchRules;
        }
        public void setBeMatchRules(List<RuleDto> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }
    }
}
