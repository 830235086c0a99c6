/*
 * Turns each requested dimension or member into OLAP aggregation commands and runs them on the
 * connection, recording parse and execution times in the shared StatisticsAnalysis. For one name,
 * parseAgg finds the node. handleCommand loads its whole subtree, groups parents by level and
 * builds one command per level from the lowest up. postCommands then executes those commands in
 * that order, so each level sums values already computed for the level below.
 */
package kd.epm.eb.common.ebComputing.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.epm.eb.common.ebComputing.ScopeInfo;
import kd.epm.eb.common.ebComputing.ScriptAnalyzeException;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.threadlocal.ThreadLocalFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

public class ScriptAgg {
    private final OlapConnection olapConnection;
    private final IOutline outline;

    private final WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    public ScriptAgg(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    public ScriptAgg(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        this.outline = new Outline(olapConnection);
    }

    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        StatisticsAnalysis statistics = StatisticsAnalysis.getInstance();
        // Null names are dropped. Because the stream is sequential, each name is parsed and its
        // commands executed before the next name is parsed.
        Arrays.stream(memberNames)
                .filter(Objects::nonNull)
                .map(it -> {
                    long start = System.currentTimeMillis();
                    List<ComputingCommandInfo> commands = parseAgg(this.outline, scopeInfo, it);
                    statistics.getAggStatistics().parseAnalyze(it, System.currentTimeMillis() - start);
                    return commands;
                })
                .forEach(this::postCommands);
    }

    private void postCommands(List<ComputingCommandInfo> commands) {
        log.startWatch();
        StatisticsAnalysis statistics = StatisticsAnalysis.getInstance();
        for (ComputingCommandInfo command : commands) {
            long start = System.currentTimeMillis();
            ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
            OlapCommand cmd = new OlapCommand(olapConnection, command);
            // The trace spans and audit record close whether executeCompute returns or throws. The
            // timing and log lines below run only when it returns.
            try (MemSpanTrace span = MemSpanTrace.create("olap", "compute");
                 TraceSpan ts = Tracer.create("olap", "compute");
                 Auditable audit = Audit.audit("olap_cost", new Object[]{"compute", command})
            ) {
                // The command text is attached as a tag only when tracing is on and the olap trace
                // type is enabled.
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", command.toString());
                }
                cmd.executeCompute();
            }
            // The key uses only the main dimension and the left member of the first expression, so
            // a command covering several parents is counted under one of them.
            statistics.getAggStatistics().executeAnalyze(
                    String.format("agg(%s.%s)", command.getMainDimName(), ((AggExpressionItem) command.getExpressionItems().get(0)).getExpressLeft()),
                    System.currentTimeMillis() - start);
            log.info(String.format("%s,执行agg(%s.%s)耗时",ThreadLocalFactory.getThreadLocalOprt(),command.getMainDimName(), ((AggExpressionItem) command.getExpressionItems().get(0)).getExpressLeft()));
        }
    }

    private List<ComputingCommandInfo> parseAgg(IOutline outline, ScopeInfo scopeInfo, String dimension) {
        String dimensionNumber;
        // The dimension number is the text before the first '@' or, without one, before the first
        // '.'; for example, 'Entity.E01' gives 'Entity'. A name with neither is used whole, and
        // the node itself is looked up by the full text.
        if (dimension.contains("@")) {
            dimensionNumber = Lists.newArrayList(dimension.split("@")).get(0);
        } else {
            dimensionNumber = Lists.newArrayList(dimension.split("\\.")).get(0);
        }
        List<ComputingCommandInfo> commands = new ArrayList<>();
        OutlineNode node = outline.tryGetNode(dimension);
        if (node == null) {
            throw new ScriptAnalyzeException(ResManager.loadResFormat("不存在编码为[%1]的维度或成员，请检查后重试", "ScriptAgg_0", "epm-eb-common", new Object[]{dimension}));
        }
        handleCommand(node, scopeInfo, commands, dimensionNumber);
        return commands;
    }

    private void handleCommand(OutlineNode node, ScopeInfo scopeInfo, List<ComputingCommandInfo> commands, String dimensionNumber) {
        // Children must be loaded before collectNodesByLevel, which reads the loaded lists and the
        // base members of shared nodes.
        node.extendAllChildren();
        Map<Integer, Set<OutlineNode>> collect = new HashMap<>();
        node.collectNodesByLevel(collect);
        int maxLevel = 0;
        for (Integer level : collect.keySet()) {
            maxLevel = Math.max(level, maxLevel);
        }
        // Level n goes to index n - 1, so the array runs from the lowest level up and its last
        // slot stays null. For example, levels 1 and 2 give a length-3 array with slots 0 and 1
        // filled. An empty collection, as for a leaf, gives a single null slot and no commands.
        Object[] sortedResult = new Object[maxLevel + 1];
        for (Map.Entry<Integer, Set<OutlineNode>> elem : collect.entrySet()) {
            sortedResult[elem.getKey() - 1] = elem.getValue();
        }
        // Records parents already written across all levels, so no member is aggregated twice.
        Set<String> leftExpressSet = new HashSet<>();
        for (Object object : sortedResult) {
            @SuppressWarnings("unchecked")
            Set<OutlineNode> outlineNodeList = (Set<OutlineNode>) object;
            if (outlineNodeList != null) {
                ComputingCommandInfo command = new ComputingCommandInfo();
                ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
                for (OutlineNode outlineNode : outlineNodeList) {
                    // Dynamic-storage members are left out. Each parent sums only its direct
                    // children that do not use the skip operator, each paired with its own
                    // operator.
                    if (!outlineNode.isDynamicType() && !leftExpressSet.contains(outlineNode.getNumber())) {
                        leftExpressSet.add(outlineNode.getNumber());
                        AggExpressionItem expression = new AggExpressionItem();
                        expression.setExpressLeft(outlineNode.getNumber());
                        for (OutlineNode child : outlineNode.getDirectChildren()) {
                            if (!child.isSkipAggOprt()) {
                                expression.getExpressRight().add(new AggPair(child.getNumber(), child.getAggOprt()));
                            }
                        }
                        if (!expression.getExpressRight().isEmpty()) {
                            command.addExpression(expression);
                        }
                    }
                }
                // Levels that produced no expression add no command; the others aggregate the
                // FMONEY measure on the main dimension.
                if (command.getExpressionItems().size() > 0) {
                    command.setMainDimName(dimensionNumber);
                    command.setMainMeaName("FMONEY");
                    if (scopeInfo != null) {
                        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
                            // Scope filters are copied except any filter on the main dimension,
                            // which the command leaves unrestricted.
                            if (!filter.getName().equals(command.getMainDimName())) {
                                command.getFilter().add(filter);
                            }
                        }
                    }
                    commands.add(command);
                }
            }
        }
    }
}
