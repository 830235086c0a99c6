/*
 * Wraps a directed string graph that must have exactly one node without incoming edges, and
 * derives views of it from that root: breadth-first levels, their flattened order, each node's
 * position in that order, the node count, the leaf set, and the levels with leaves removed.
 * Instances are only made by init, which finds and checks the root. Each view is computed on its
 * first request and then kept, so later changes to the graph are not reflected.
 */
package kd.epm.eb.common.utils.base.helper;

import com.google.common.collect.Maps;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.GraphUtils;

/**
 * 负责计算的类辅助
 */
public class GraphHelper {
    /**
     * 图
     */
    private MutableGraph<String> graph;

    /**
     * 节点Ids(平铺,非层级)
     */
    private List<String> nodeIdStringList;

    /**
     * 根节点
     */
    private String rootString;

    /**
     * 节点ID的位置
     */
    private Map<String, Integer> nodeIdIndexMap;

    /**
     * 节点的数量
     */
    private Integer nodeIdStringListSizeInteger;

    /**
     * 节点层级数据
     */
    private List<List<String>> nodeIdStringListList;

    /**
     * 非叶子层级数据
     */
    private List<List<String>> notLeafNodeIdStringListList;

    /**
     * 叶子节点
     */
    private Set<String> leafNodeIdStringSet;

    /**
     * Private so that the only instances are those init creates, each with a checked root.
     */
    private GraphHelper() {
    }

    /**
     * Finds the root by starting from all nodes and removing every edge target, which leaves the
     * nodes with no incoming edge. For edges A->B and A->C only A remains. An empty graph, two
     * sources, or a graph where every node has an incoming edge leaves a count other than one and
     * throws.
     */
    public static GraphHelper init(MutableGraph<String> graph) {
        // 获取最上层节点
        Set<String> nodeIdStringSet = new HashSet<>(graph.nodes());
        for (EndpointPair<String> edgeEndpointPair : graph.edges()) {
            String targetString = edgeEndpointPair.target();
            nodeIdStringSet.remove(targetString);
        }

        if (nodeIdStringSet.size() != 1) {
            throw new RuntimeException("The root node must exist and be unique.");
        }

        GraphHelper graphHelper = new GraphHelper();
        graphHelper.rootString = nodeIdStringSet.iterator().next();
        graphHelper.graph = graph;
        return graphHelper;
    }

    /**
     * Builds the graph from the edge objects through GraphUtils, then applies the same single-root
     * check.
     */
    public static GraphHelper init(Collection<EdgePojo> edgePojoCollection) {
        return init(GraphUtils.getGraph(edgePojoCollection));
    }

    public MutableGraph<String> getGraph() {
        return graph;
    }

    public String getRootString() {
        return rootString;
    }

    /**
     * 获取节点层级数据List(Level)
     */
    public List<List<String>> getNodeIdListList() {
        // Level 0 holds the root, and each later level holds the successors of every node in the
        // previous level. The walk stops at the first level that produces no successors, so A->B,
        // A->C, B->D gives [[A], [B, C], [D]].
        if (nodeIdStringListList == null) {
            /*
             * 获取节点层级集合
             */
            List<List<String>> nodeIdStringListListNew = new LinkedList<>();

            List<String> successorNodeIdStringList = new LinkedList<>();
            // 先加入根节点编码
            successorNodeIdStringList.add(rootString);

            // Collects the next level, then is cleared after each swap. A node reached from two
            // parents in the same level is added twice, and a cycle below the root is rejected once
            // the level count exceeds the node count.
            List<String> _successorNodeIdStringList = new LinkedList<>();
            for (; ; ) {
                // A copy is stored because the working list is cleared and refilled on the next
                // pass.
                nodeIdStringListListNew.add(new ArrayList<>(successorNodeIdStringList));
                for (String successorNodeIdString : successorNodeIdStringList) {
                    _successorNodeIdStringList.addAll(graph.successors(successorNodeIdString));
                }

                if (_successorNodeIdStringList.isEmpty()) {
                    break;
                }

                // An acyclic graph with n nodes runs out of successors within n levels, so
                // reaching n stored levels while successors remain means a cycle. With A->B->C the
                // third level has no successors and the loop breaks before this check.
                if (nodeIdStringListListNew.size() >= graph.nodes().size()) {
                    throw new RuntimeException("The graph must not contain a cycle below the root node.");
                }

                successorNodeIdStringList.clear();
                successorNodeIdStringList.addAll(_successorNodeIdStringList);

                _successorNodeIdStringList.clear();
            }
            nodeIdStringListList = nodeIdStringListListNew;
        }
        return nodeIdStringListList;
    }

    /**
     * 获取节点的id集合
     */
    public List<String> getNodeIdStringList() {
        if (nodeIdStringList == null) {
            // Flattens the levels in order, so the root is first and any node repeated in the
            // levels is repeated here too.
            nodeIdStringList = getNodeIdListList().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        return nodeIdStringList;
    }

    /**
     * 获取指定节点的Index
     */
    public Integer getIndexInteger(String nodeIdString) {
        // When a node occurs more than once, the later put wins, so its last position is returned.
        // A node not reached from the root yields null.
        if (nodeIdIndexMap == null) {
            nodeIdIndexMap = Maps.newHashMapWithExpectedSize(getSizeInt());
            List<String> nodeIdStringList = getNodeIdStringList();
            for (int i = 0, nodeIdStringSizeInt = getSizeInt(); i < nodeIdStringSizeInt; i++) {
                nodeIdIndexMap.put(nodeIdStringList.get(i), i);
            }
        }
        return nodeIdIndexMap.get(nodeIdString);
    }

    public int getSizeInt() {
        // Counts flattened entries, duplicates included, so it can exceed graph.nodes().size().
        if (nodeIdStringListSizeInteger == null) {
            nodeIdStringListSizeInteger = getNodeIdStringList().size();
        }
        return nodeIdStringListSizeInteger;
    }

    /**
     * 获取指定节点的最低层级子节点
     */
    public Set<String> getLeafNodeIdStringSet(String nodeIdString) {
        // Not cached, so the lookup is redone for each call.
        return GraphUtils.getLeafNodeIdStringSet(graph, nodeIdString);
    }

    public Set<String> getLeafNodeIdStringSet() {
        if (leafNodeIdStringSet == null) {
            // Cached for the root only; getNotLeafNodeIdListList filters with this set.
            leafNodeIdStringSet = GraphUtils.getLeafNodeIdStringSet(graph, rootString);
        }
        return leafNodeIdStringSet;
    }

    /**
     * 非叶子层级
     */
    public List<List<String>> getNotLeafNodeIdListList() {
        if (notLeafNodeIdStringListList == null) {
            Set<String> leafNodeIdStringSet = getLeafNodeIdStringSet();
            // Keeps the level order, removes nodes in the root's leaf set and drops levels left
            // empty. For [[A], [B, C], [D]] with leaves C and D the result is [[A], [B]].
            notLeafNodeIdStringListList = getNodeIdListList()
                    .stream()
                    .map(item -> item.stream().filter(listItem -> !leafNodeIdStringSet.contains(listItem)).collect(Collectors.toList()))
                    .filter(item -> !item.isEmpty())
                    .collect(Collectors.toList());
        }
        return notLeafNodeIdStringListList;
    }

}
