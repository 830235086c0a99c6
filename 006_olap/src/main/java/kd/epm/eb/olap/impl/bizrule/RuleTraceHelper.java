/*
 * Traces how business rules depend on each other and records the result as a directed graph of
 * rule nodes. matchRules starts from a scope of dimension members and turns each candidate rule
 * whose left members overlap that scope into a node. Each node carries a calculation request for
 * the narrowed scope. findRuleToGraph then walks depth-first: findRightRules builds the member
 * scope that each right-hand item of a node references, and the rules matching that scope become
 * its children, joined by an edge. The graph, the candidate rules, the model cache and the ids on
 * the current path all live in a shared RuleTraceContext.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.lang3.StringUtils;

public class RuleTraceHelper {


    // 从左侧向右侧顺向查找
    public static void findRuleToGraph(RuleTraceContext ctx) {

        // 按条件，找到所有可以计算的节点
        List<RuleNodeBo> matchRules = matchRules(ctx, ctx.getLeftScope());
        // All matched roots are added before any expansion, so the duplicate-id renaming in the
        // recursive walk also sees root nodes. For example, root 101 met again below is renamed
        // 101_1 and the new node becomes 101_2.
        MutableGraph<RuleNodeBo> graph = ctx.getGraph();
        for (RuleNodeBo rule : matchRules) {
            graph.addNode(rule);
        }
        for (RuleNodeBo rule : matchRules) {
            findRuleToGraph(ctx, rule);
        }
    }

    /**
     * Depth-first walk: every rule fed by currRule becomes a child node and is expanded in turn.
     * A rule already on the path down to currRule (currRule included) is added as a child but not
     * expanded again.
     */
    public static void findRuleToGraph(RuleTraceContext ctx, RuleNodeBo currRule) {

        List<RuleNodeBo> rightRules = findRightRules(ctx, currRule);
        if (rightRules.isEmpty()) {
            return;
        }

        MutableGraph<RuleNodeBo> graph = ctx.getGraph();
        Set<RuleNodeBo> nodes = graph.nodes();
        // The id is added before the children are walked and removed after them, so path holds
        // only the ids from the root down to currRule. A child already on the path closes a cycle,
        // so it is linked but not expanded.
        ctx.path.add(currRule.getRuleDto().getId());
        for (RuleNodeBo rightRule : rightRules) {

            String ruleId = rightRule.getRuleId();
            boolean onPath = ctx.path.contains(rightRule.getRuleDto().getId());
            // Nodes whose id starts with the child's base id count as earlier occurrences of the
            // same rule, and renaming keeps node ids distinct. With one earlier node 101, that
            // node becomes 101_1 and the new one 101_2. With 101_1 and 101_2 already present, the
            // new node gets 101_3.
            Set<RuleNodeBo> sameRules = nodes.stream().filter(e -> StringUtils.startsWith(e.getRuleId(), ruleId)).collect(Collectors.toSet());
            if (!sameRules.isEmpty()) {
                if (sameRules.size() == 1) {
                    RuleNodeBo next = sameRules.iterator().next();
                    next.setRuleId(ruleId+"_1");
                    rightRule.setRuleId(ruleId+"_2");
                } else {
                    // Takes the highest numeric suffix after the last underscore among the earlier
                    // occurrences and adds one.
                    Integer max = sameRules.stream().map(e -> Integer.parseInt(StringUtils.substringAfterLast(e.getRuleId(), "_"))).max(Integer::compareTo).get() + 1;
                    rightRule.setRuleId(ruleId+"_"+max);
                }
            }

            graph.addNode(rightRule);
            // The edge leads from currRule to a rule whose left members overlap the scope
            // referenced by one of currRule's right items.
            graph.putEdge(currRule, rightRule);
            if (!onPath) {
                findRuleToGraph(ctx, rightRule);
            }
        }
        ctx.path.remove(currRule.getRuleDto().getId());

    }

    public static List<RuleNodeBo> findRightRules(RuleTraceContext ctx, RuleNodeBo currRule) {
        List<RuleNodeBo> rightRules = Lists.newArrayList();
        Map<String, Set<String>> leftScope = currRule.getCalcRequest().getMemberInfo();
        IModelCacheHelper modelCache = ctx.getModelCache();

        for (RuleRightItemDto rightItemDto : currRule.getRuleDto().getRuleRightItemDto()) {
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            // With skipAgg set, a right item is dropped when the first member it references in the
            // Metric dimension has aggregation, so no rules are traced behind it. Items without a
            // Metric entry are always kept.
            if (ctx.isSkipAgg()) {
                Set<String> metMemberSet = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
                final boolean isAggMetric = metMemberSet != null && modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metMemberSet.iterator().next()).hasAgg();
                if (isAggMetric) {
                    continue;
                }
            }

            Map<String, Set<String>> rightRuleScope = Maps.newLinkedHashMap();
            Long rightDataSetId = rightItemDto.getDataSetId();
            List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
            // The scope is built for each dimension of the right item's dataset, in this order of
            // precedence: the members the item references, else the current node's own scope for
            // that dimension, else the dimension's none member. For example, item refs
            // {Account:{A9}} and node scope {Entity:{E1}} give Account A9, Entity E1 and the none
            // member for every other dimension.
            for (Dimension dimension : rightDimensionList) {
                String rDimNumber = dimension.getNumber();
                Set<String> rSet = refMemberMap.get(rDimNumber);
                Set<String> lSet = leftScope.get(rDimNumber);
                if (rSet != null) {
                    rightRuleScope.put(rDimNumber, rSet);
                } else if (lSet != null) {
                    rightRuleScope.put(rDimNumber, lSet);
                } else {
                    String noneNumber = modelCache.getDimension(rDimNumber).getNoneNumber();
                    rightRuleScope.put(rDimNumber, Collections.singleton(noneNumber));
                }


                // 期间偏移
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rDimNumber) && rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
                    // Each period is shifted by the item's offset, and periods with no member at
                    // that offset are dropped. The set can therefore end up empty, and an empty
                    // set then fails to match any rule that constrains the budget period.
                    Set<String> bpSet = rightRuleScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    Set<String> bpNewSet = Sets.newHashSet();
                    for (String bp : bpSet) {
                        final Member bpMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bp, rightItemDto.getPeriodOffset());
                        if (bpMember != null) {
                            bpNewSet.add(bpMember.getNumber());
                        }
                    }
                    rightRuleScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNewSet);
                }
            }

            // 计算每个范围，所匹配的规则
            List<RuleNodeBo> matchRules = matchRules(ctx, rightRuleScope);
            // Matches from all right items are appended without deduplication, so one rule can
            // appear as several children.
            rightRules.addAll(matchRules);
        }
        return rightRules;
    }


    /**
     * Narrows the given scope by each candidate rule's left members and returns one node per rule
     * that still overlaps in every dimension, keeping the order of beMatchRules.
     */
    private static List<RuleNodeBo> matchRules(RuleTraceContext traceRuleContext, Map<String, Set<String>> leftScope) {
        IModelCacheHelper modelCache = traceRuleContext.getModelCache();
        List<RuleDto> beMatchRules = traceRuleContext.beMatchRules;

        List<RuleNodeBo> ruleList = Lists.newArrayList();
        Set<Long> unMatchSet = Sets.newHashSet();
        for (RuleDto rule : beMatchRules) {
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            // Only dimensions present in the given scope are checked, so a rule's constraint on a
            // dimension the scope lacks is ignored. For example, scope {Account:{A1,A2},
            // Entity:{E1}} against left members {Account:{A2,A3}} gives {Account:{A2},
            // Entity:{E1}}.
            for (Map.Entry<String, Set<String>> entry : leftScope.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                Set<String> ruleMembers = leftMembers.get(dimNumber);

                if (ruleMembers == null) {
                    exeScope.put(dimNumber, memSet);
                } else {
                    // Sets.intersection returns a view backed by both sets, not a copy.
                    Sets.SetView<String> interSet = Sets.intersection(memSet, ruleMembers);
                    if (interSet.isEmpty()) {
                        // The first empty overlap rejects the rule and stops checking its
                        // remaining dimensions.
                        unMatchSet.add(rule.getId());
                        break;
                    }
                    exeScope.put(dimNumber, interSet);
                }
            }

            if (!unMatchSet.contains(rule.getId())) {
                // The dataset comes from the first Account member of the narrowed scope, so the
                // scope must hold a non-empty Account set.
                final Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), exeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
                // The request holds the narrowed scope and only this one rule. findRightRules
                // later reads that scope back as the node's left scope.
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId, exeScope, Collections.singletonList(rule));
                final String ruleId = rule.getId().toString();
                ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
            }
        }
        return ruleList;
    }


    /**
     * Holds the inputs and the mutable state shared by one trace. skipAgg starts false and changes
     * only through its setter.
     */
    public static class RuleTraceContext {


        private Map<String, Set<String>> leftScope;

        // 定义范围匹配的范围
        private List<RuleDto> beMatchRules;

        // 不计算汇总科目
        private boolean skipAgg;


        private IModelCacheHelper modelCache;


        /**
         * Guava's putEdge throws IllegalArgumentException when both ends are equal nodes, because
         * self-loops are disallowed here.
         */
        private MutableGraph<RuleNodeBo> graph = GraphBuilder.directed().allowsSelfLoops(false).build();

        // Ids of the rules on the path being expanded (renamed nodes break graph lookups).
        private final Set<Long> path = Sets.newHashSet();

        public RuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> beMatchRules, IModelCacheHelper modelCache) {
            this.leftScope = leftScope;
            this.beMatchRules = beMatchRules;
            this.modelCache = modelCache;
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

        public boolean isSkipAgg() {
            return skipAgg;
        }

        public void setSkipAgg(boolean skipAgg) {
            this.skipAgg = skipAgg;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }

        public MutableGraph<RuleNodeBo> getGraph() {
            return graph;
        }

        public void setGraph(MutableGraph<RuleNodeBo> graph) {
            this.graph = graph;
        }
    }
}
