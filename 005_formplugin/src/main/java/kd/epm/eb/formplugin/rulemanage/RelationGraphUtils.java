/*
 * Turns a directed dependency graph of ids into a layered tree with pixel positions, rebuilds
 * graph data from a textual node and edge listing, and opens the graph form. checkAndReorganize
 * cleans a model's node and link lists and builds a Guava graph that leaves out the sentinel root.
 * It asks getRelationGraphNodePojoTree for the layered tree, walks it level by level with
 * getItemRelationGraphNodePojoTreeList, and writes each column and row back onto the same node
 * objects. openRelationGraph runs this cleanup in place before serialising the model to JSON, so
 * the caller's pojo is changed.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.pojo.AxisPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphConstant;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 关系图（规则依赖图）的公共方法：图转为层次树、布局、按图的日志串还原、打开关系图界面。
 * <p>
 * 图的边 a -&gt; b 表示 b 依赖 a（a 先计算）。层次树的哨兵根节点为 {@link #DEFAULT_ROOT_NODE_ID_STRING}，
 * 没有前驱的节点挂在根下；每个节点的深度为从根出发的最长路径长度，挂在一个深度比它小一的前驱下。
 */
public class RelationGraphUtils {

    /** 层次树、关系图的哨兵根节点 id */
    public static final String DEFAULT_ROOT_NODE_ID_STRING = "DEFAULT_ROOT_NODE_ID_STRING";

    /** 布局：节点宽、高和间距（px） */
    public static final int NODE_WIDTH = 240;
    public static final int NODE_HEIGHT = 120;
    public static final int NODE_GAP_X = 100;
    public static final int NODE_GAP_Y = 40;

    /**
     * Matches one edge written as "<from -> to>"; neither side may contain '<' or '>', and the
     * lazy groups with \s* leave trailing spaces outside the capture.
     */
    private static final Pattern EDGE_PATTERN = Pattern.compile("<([^<>]+?)\\s*->\\s*([^<>]+?)>");
    /**
     * Captures the text between "nodes: [" and the first "]" that follows it.
     */
    private static final Pattern NODES_PATTERN = Pattern.compile("nodes:\\s*\\[(.*?)]");

    private RelationGraphUtils() {
    }

    /**
     * 整理关系图模型：补全空列表，去掉重复节点和指向不存在节点的连线，按层次树给节点定位；
     * 焦点节点不存在时清空焦点。
     */
    public static void checkAndReorganize(RelationGraphModelPojo relationGraphModelPojo) {
        if (relationGraphModelPojo == null) {
            return;
        }
        RelationGraphDataPojo dataPojo = relationGraphModelPojo.getRelationGraphDataPojo();
        if (dataPojo == null) {
            dataPojo = new RelationGraphDataPojo();
            relationGraphModelPojo.setRelationGraphDataPojo(dataPojo);
        }
        // Insertion order is kept, so node order and the fallback root below follow the input
        // list; on a duplicate id the first node wins and later ones are dropped.
        Map<String, RelationGraphNodePojo> nodeMap = new LinkedHashMap<>(16);
        if (dataPojo.getRelationGraphNodePojoList() != null) {
            for (RelationGraphNodePojo node : dataPojo.getRelationGraphNodePojoList()) {
                if (node != null && StringUtils.isNotBlank(node.getIdString())) {
                    nodeMap.putIfAbsent(node.getIdString(), node);
                }
            }
        }
        List<RelationGraphLinkPojo> links = new ArrayList<>(16);
        Set<String> linkKeys = new HashSet<>(16);
        if (dataPojo.getRelationGraphLinkPojoList() != null) {
            for (RelationGraphLinkPojo link : dataPojo.getRelationGraphLinkPojoList()) {
                // A link survives only if both ends are kept nodes, it is not a self-loop and its
                // "from->to" key is new; this also guarantees putEdge below never sees a
                // self-loop, which this graph would reject.
                if (link != null && nodeMap.containsKey(link.getFromString()) && nodeMap.containsKey(link.getToString())
                        && !link.getFromString().equals(link.getToString())
                        && linkKeys.add(link.getFromString() + "->" + link.getToString())) {
                    links.add(link);
                }
            }
        }
        dataPojo.setRelationGraphNodePojoList(new ArrayList<>(nodeMap.values()));
        dataPojo.setRelationGraphLinkPojoList(links);
        // A missing or unknown root falls back to the sentinel id if such a node exists, otherwise
        // to the first node in input order, or to null when there are no nodes.
        if (StringUtils.isBlank(dataPojo.getRootIdString()) || !nodeMap.containsKey(dataPojo.getRootIdString())) {
            dataPojo.setRootIdString(nodeMap.containsKey(DEFAULT_ROOT_NODE_ID_STRING) ? DEFAULT_ROOT_NODE_ID_STRING
                    : nodeMap.isEmpty() ? null : nodeMap.keySet().iterator().next());
        }

        // 布局：按层次树的深度排列成列，同一深度按树中的顺序从上往下排
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        // The sentinel node stays out of the graph, so the tree builder does not treat it as an
        // ordinary node; its own root stands in for it.
        for (String nodeId : nodeMap.keySet()) {
            if (!DEFAULT_ROOT_NODE_ID_STRING.equals(nodeId)) {
                graph.addNode(nodeId);
            }
        }
        for (RelationGraphLinkPojo link : links) {
            // Skips links that touch the sentinel node, since it was not added.
            if (graph.nodes().contains(link.getFromString()) && graph.nodes().contains(link.getToString())) {
                graph.putEdge(link.getFromString(), link.getToString());
            }
        }
        RelationGraphNodePojoTree tree = getRelationGraphNodePojoTree(graph);
        Map<Integer, Integer> rowOfDeep = new HashMap<>(16);
        for (RelationGraphNodePojoTree item : getItemRelationGraphNodePojoTreeList(tree)) {
            int deep = item.getDeepInteger();
            // merge returns the new count for this depth, so the first node at a depth gets row 0,
            // the second row 1, and so on.
            int row = rowOfDeep.merge(deep, 1, Integer::sum) - 1;
            AxisPojo axisPojo = new AxisPojo();
            axisPojo.setIdString(item.getCurrentString());
            axisPojo.setWidthInteger(NODE_WIDTH);
            axisPojo.setHeightInteger(NODE_HEIGHT);
            // Column x is depth times 340 and row y is row times 160; for a -> b -> c plus a -> c,
            // the depths are 1, 2 and 3, giving x = 340, 680 and 1020, all with y = 0.
            axisPojo.setXaxisInteger(deep * (NODE_WIDTH + NODE_GAP_X));
            axisPojo.setYaxisInteger(row * (NODE_HEIGHT + NODE_GAP_Y));
            item.setAxisPojo(axisPojo);
            // The tree root carries the sentinel id, so it matches a node only when the data holds
            // a sentinel node, which then lands at (0, 0).
            RelationGraphNodePojo node = nodeMap.get(item.getCurrentString());
            if (node != null) {
                node.setXaxisInteger(axisPojo.getXaxisInteger());
                node.setYaxisInteger(axisPojo.getYaxisInteger());
            }
        }
        for (RelationGraphNodePojo node : nodeMap.values()) {
            // Any coordinate still null becomes 0, so every node leaves with both coordinates set.
            if (node.getXaxisInteger() == null) {
                node.setXaxisInteger(0);
            }
            if (node.getYaxisInteger() == null) {
                node.setYaxisInteger(0);
            }
        }
        if (StringUtils.isNotBlank(relationGraphModelPojo.getFocusNodeIdString())
                && !nodeMap.containsKey(relationGraphModelPojo.getFocusNodeIdString())) {
            relationGraphModelPojo.setFocusNodeIdString(null);
        }
    }

    /**
     * 有向无环图转为层次树（见类说明）；节点 id 为图节点的字符串形式
     */
    public static RelationGraphNodePojoTree getRelationGraphNodePojoTree(MutableGraph<?> subGraph) {
        RelationGraphNodePojoTree root = new RelationGraphNodePojoTree();
        root.setCurrentString(DEFAULT_ROOT_NODE_ID_STRING);
        root.setDeepInteger(0);
        root.setOrderInteger(0);
        root.setTotalOrderInteger(0);
        root.setLaterRelationGraphNodePojoTreeList(new ArrayList<>(16));
        // With a null or empty graph, the result is the bare root with no children.
        if (subGraph == null || subGraph.nodes().isEmpty()) {
            return root;
        }
        // The cast lets nodes of any type be used as map keys; only equality, hashing and
        // String.valueOf are applied to them.
        @SuppressWarnings("unchecked")
        MutableGraph<Object> graph = (MutableGraph<Object>) subGraph;
        // 最长路径深度（拓扑顺序计算，环上的节点按最后一次出现处理）
        Map<Object, Integer> deepMap = new LinkedHashMap<>(16);
        // parentMap keeps, for each node, the predecessor that gave it its greatest depth; that
        // predecessor becomes its parent in the tree.
        Map<Object, Object> parentMap = new HashMap<>(16);
        // Remaining unprocessed predecessors per node; a node is queued once this count reaches
        // zero.
        Map<Object, Integer> inDegree = new HashMap<>(16);
        Deque<Object> queue = new ArrayDeque<>();
        for (Object node : graph.nodes()) {
            int degree = graph.predecessors(node).size();
            inDegree.put(node, degree);
            if (degree == 0) {
                queue.add(node);
                deepMap.put(node, 1);
            }
        }
        List<Object> topo = new ArrayList<>(graph.nodes().size());
        while (!queue.isEmpty()) {
            Object node = queue.poll();
            topo.add(node);
            for (Object successor : graph.successors(node)) {
                // A polled node always has a depth, either 1 as a source or one set by an earlier
                // predecessor before it was queued.
                int deep = deepMap.get(node) + 1;
                // The strict comparison keeps the first predecessor found at equal depth; for a ->
                // b, b -> c, a -> c, node c first gets depth 2 under a, then depth 3 under b.
                if (deepMap.getOrDefault(successor, 0) < deep) {
                    deepMap.put(successor, deep);
                    parentMap.put(successor, node);
                }
                // merge decrements the count; hitting zero means every predecessor has been
                // processed, so the depth of the successor is final.
                if (inDegree.merge(successor, -1, Integer::sum) == 0) {
                    queue.add(successor);
                }
            }
        }
        // 环中的节点（拓扑排序到不了）直接挂在根下
        for (Object node : graph.nodes()) {
            // Nodes on a cycle, or downstream of one, never reach in-degree zero; for x -> y and y
            // -> x both stay out of the queue. Any depth or parent set earlier by a processed
            // predecessor is discarded here, and each goes under the root at depth 1.
            if (!topo.contains(node)) {
                topo.add(node);
                deepMap.put(node, 1);
                parentMap.remove(node);
            }
        }
        // Tree items are created for every node before linking, so a parent item can be found by
        // lookup whatever the order.
        Map<Object, RelationGraphNodePojoTree> treeMap = new HashMap<>(16);
        for (Object node : topo) {
            RelationGraphNodePojoTree item = new RelationGraphNodePojoTree();
            item.setCurrentString(String.valueOf(node));
            item.setDeepInteger(deepMap.get(node));
            item.setLaterRelationGraphNodePojoTreeList(new ArrayList<>(4));
            treeMap.put(node, item);
        }
        // List.sort is stable and orders by depth, so a parent is linked, and possibly moved under
        // the root, before any of its children check it.
        topo.sort((a, b) -> Integer.compare(deepMap.get(a), deepMap.get(b)));
        for (Object node : topo) {
            RelationGraphNodePojoTree item = treeMap.get(node);
            Object parent = parentMap.get(node);
            RelationGraphNodePojoTree parentItem = parent == null ? root : treeMap.get(parent);
            // If the parent's depth is not exactly one less, for example because the parent was
            // moved under the root, the node also goes under the root at depth 1. This keeps the
            // invariant that a child's depth is its parent's plus one.
            if (parentItem.getDeepInteger() != item.getDeepInteger() - 1) {
                parentItem = root;
                item.setDeepInteger(1);
            }
            item.setBeforeRelationGraphNodePojoTree(parentItem);
            // The order is the index among the parent's children, starting at 0.
            item.setOrderInteger(parentItem.getLaterRelationGraphNodePojoTreeList().size());
            parentItem.getLaterRelationGraphNodePojoTreeList().add(item);
        }
        int total = 0;
        // The total order is the position in the level-order walk; the root takes 0 and its first
        // child 1.
        for (RelationGraphNodePojoTree item : getItemRelationGraphNodePojoTreeList(root)) {
            item.setTotalOrderInteger(total++);
        }
        return root;
    }

    /**
     * 层次树按层（深度）展开成列表，含根节点；同一层按上级的顺序、再按自己在上级下的顺序
     */
    public static List<RelationGraphNodePojoTree> getItemRelationGraphNodePojoTreeList(RelationGraphNodePojoTree relationGraphNodePojoTree) {
        // The walk is breadth-first, so with depths that rise by one per level, the list is
        // grouped by depth; a null tree gives an empty list.
        List<RelationGraphNodePojoTree> list = new ArrayList<>(16);
        if (relationGraphNodePojoTree == null) {
            return list;
        }
        Deque<RelationGraphNodePojoTree> queue = new ArrayDeque<>();
        queue.add(relationGraphNodePojoTree);
        while (!queue.isEmpty()) {
            RelationGraphNodePojoTree item = queue.poll();
            list.add(item);
            // A null child list is treated as a leaf.
            if (item.getLaterRelationGraphNodePojoTreeList() != null) {
                queue.addAll(item.getLaterRelationGraphNodePojoTreeList());
            }
        }
        return list;
    }

    /**
     * 按图的日志串（形如 nodes: [a, b], edges: [&lt;a -&gt; b&gt;]）还原关系图数据
     */
    public static RelationGraphDataPojo getRelationGraphDataPojoByGraphLogString(String graphString) {
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        if (StringUtils.isNotBlank(graphString)) {
            Matcher nodesMatcher = NODES_PATTERN.matcher(graphString);
            if (nodesMatcher.find()) {
                // Node names are split on commas and trimmed, and blank entries are ignored.
                for (String node : nodesMatcher.group(1).split(",")) {
                    if (StringUtils.isNotBlank(node)) {
                        graph.addNode(node.trim());
                    }
                }
            }
            Matcher edgeMatcher = EDGE_PATTERN.matcher(graphString);
            // putEdge also adds endpoints that were not in the node list; self-loops are skipped
            // because this graph rejects them.
            while (edgeMatcher.find()) {
                String from = edgeMatcher.group(1).trim();
                String to = edgeMatcher.group(2).trim();
                if (!from.equals(to)) {
                    graph.putEdge(from, to);
                }
            }
        }
        return RelationGraphService.getRelationGraphDataPojo(graph);
    }

    /**
     * 打开关系图界面
     *
     * @param relationGraphDataPojo 关系图模型 {@link RelationGraphModelPojo}，或只有数据的 {@link RelationGraphDataPojo}
     */
    public static void openRelationGraph(IFormView view, Object relationGraphDataPojo) {
        if (view == null || relationGraphDataPojo == null) {
            return;
        }
        RelationGraphModelPojo modelPojo;
        // A full model is used as is; bare data is wrapped in a new model. Any other type, like a
        // null view, opens nothing.
        if (relationGraphDataPojo instanceof RelationGraphModelPojo) {
            modelPojo = (RelationGraphModelPojo) relationGraphDataPojo;
        } else if (relationGraphDataPojo instanceof RelationGraphDataPojo) {
            modelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo((RelationGraphDataPojo) relationGraphDataPojo);
        } else {
            return;
        }
        // Cleans and lays out the caller's own objects before they are serialised.
        checkAndReorganize(modelPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RelationGraphConstant.eb_relation_graph);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The JSON sits under the model's fully qualified class name, so any reader of the
        // parameter must use that same key.
        showParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getJsonString(modelPojo));
        view.showForm(showParameter);
    }

    /**
     * 调试用的示例关系图：a -&gt; b -&gt; c，a -&gt; c
     */
    public static RelationGraphModelPojo testRelationGraphModelPojo(RelationGraphPlugin relationGraphPlugin) {
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        graph.putEdge("a", "b");
        graph.putEdge("b", "c");
        graph.putEdge("a", "c");
        RelationGraphModelPojo modelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo(RelationGraphService.getRelationGraphDataPojo(graph));
        // Node "a" exists, so the focus survives the cleanup that follows.
        modelPojo.setFocusNodeIdString("a");
        checkAndReorganize(modelPojo);
        return modelPojo;
    }

    /**
     * 图中与给定节点相连的所有节点（可达的上游和下游），含节点本身
     */
    public static <N> Set<N> getConnectedNodes(MutableGraph<N> graph, N node) {
        Set<N> nodes = new LinkedHashSet<>(16);
        // A null graph, a null node or a node not in the graph gives an empty set.
        if (graph == null || node == null || !graph.nodes().contains(node)) {
            return nodes;
        }
        // Only ancestors and descendants are gathered, not the whole weakly connected part; for a
        // -> b and c -> b, a yields {a, b} but not c. Insertion order is the node itself, then its
        // descendants, then its ancestors.
        nodes.addAll(Graphs.reachableNodes(graph, node));
        nodes.addAll(Graphs.reachableNodes(Graphs.transpose(graph), node));
        return nodes;
    }
}
