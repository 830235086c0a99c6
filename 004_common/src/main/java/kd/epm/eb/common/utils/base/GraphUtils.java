/*
 * Rolls up and inspects an int matrix whose rows are nodes of an entity graph and whose columns
 * are nodes of a period graph, each graph wrapped by a GraphHelper that maps node ids to matrix
 * indexes. A typical flow is rebuildGraphArray to sum leaf values into parent cells, then
 * getResultGraphArray to mark cells whose sum equals the product of their leaf counts, then
 * getByResultEdgePojoList to turn marked cells into entity-to-period edges. rebuildGraphArray and
 * getSwitchEnableGraphArray write into the array they receive; getResultGraphArray and
 * getByResultEdgePojoList work on deep clones. The other methods build Guava graphs, leaf sets and
 * levelled node trees from edge lists.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.pojo.NodePojo;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.base.helper.GraphHelper;

public class GraphUtils {

    private static final Log log = LogFactory.getLog(GraphUtils.class);

    /**
     * 重构图关联矩阵
     * @param entityGraphHelper
     * @param periodGraphHelper
     * @param intArray
     */
    public static int[][] rebuildGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] intArray) {
        // Two passes fill non-leaf cells with sums. The first sets each non-leaf period column of
        // every row to the sum of its period successors' columns. The second sets each non-leaf
        // entity row of every column to the sum of its entity successors' rows, reading cells the
        // first pass filled. Example: leaf rows E1 and E2 sit under E, leaf columns P1 and P2 sit
        // under P, and all four leaf cells are 1. Pass one gives [E1][P]=2 and [E2][P]=2. Pass two
        // gives [E][P]=4.
        List<List<String>> entityNodeIdListList = entityGraphHelper.getNodeIdListList();
        List<List<String>> periodNodeIdListList = periodGraphHelper.getNodeIdListList();
        List<List<String>> notLeafEntityNodeIdListList = entityGraphHelper.getNotLeafNodeIdListList();
        int notLeafEntityNodeIdListListSizeInt = notLeafEntityNodeIdListList.size();
        List<List<String>> notLeafPeriodNodeIdListList = periodGraphHelper.getNotLeafNodeIdListList();
        int notLeafPeriodNodeIdListListSizeInt = notLeafPeriodNodeIdListList.size();
        String currentEntityString;
        int entityIndexInt;
        String periodString;
        String periodSuccessorString;
        int currentIndexInt;
        String currentPeriodString;
        int periodIndexInt;
        String entityString;
        String entitySuccessorString;
        // 设置第一指标维度的实体层级行值
        for (int i = entityNodeIdListList.size(); i-- > 0; ) {
            for (String entityString1 : entityNodeIdListList.get(i)) {
                currentEntityString = entityString1;
                entityIndexInt = entityGraphHelper.getIndexInteger(currentEntityString);
                // Lists are walked from last to first. A parent's sum is complete only if its
                // successors' cells were written first, which this order gives when later lists
                // hold deeper levels.
                for (int i1 = notLeafPeriodNodeIdListListSizeInt; i1-- > 0; ) {
                    for (String string : notLeafPeriodNodeIdListList.get(i1)) {
                        periodString = string;
                        Set<String> periodSuccessorStringSet = periodGraphHelper.getGraph().successors(periodString);
                        currentIndexInt = 0;
                        for (String successors : periodSuccessorStringSet) {
                            periodSuccessorString = successors;
                            currentIndexInt += intArray[entityIndexInt][periodGraphHelper.getIndexInteger(periodSuccessorString)];
                        }
                        // Any value already in this non-leaf period cell is overwritten.
                        intArray[entityIndexInt][periodGraphHelper.getIndexInteger(periodString)] = currentIndexInt;
                    }
                }
            }
        }
        // 设置第二维度的指标层级值
        for (int i = periodNodeIdListList.size(); i-- > 0; ) {
            for (String periodString1 : periodNodeIdListList.get(i)) {
                currentPeriodString = periodString1;
                periodIndexInt = periodGraphHelper.getIndexInteger(currentPeriodString);
                // This pass runs after the period pass has finished for every row, so each
                // successor row already holds its period totals.
                for (int i1 = notLeafEntityNodeIdListListSizeInt; i1-- > 0; ) {
                    for (String string : notLeafEntityNodeIdListList.get(i1)) {
                        entityString = string;
                        Set<String> entitySuccessorStringSet = entityGraphHelper.getGraph().successors(entityString);
                        currentIndexInt = 0;
                        for (String successors : entitySuccessorStringSet) {
                            entitySuccessorString = successors;
                            currentIndexInt += intArray[entityGraphHelper.getIndexInteger(entitySuccessorString)][periodIndexInt];
                        }
                        intArray[entityGraphHelper.getIndexInteger(entityString)][periodIndexInt] = currentIndexInt;
                    }
                }
            }
        }
        return intArray;
    }

    /**
     * Renders the matrix as text: a header of period ids, then one line per entity with its id and
     * values. Each field is padded to targetLengthInt and fields are joined with "|". Row i is
     * paired with entityStringList.get(i), so both lists must follow the matrix order.
     */
    public static List<String> getValueLineStringList(List<String> entityStringList, List<String> periodStringList, int[][] intArray, int targetLengthInt) {
        int entityStringListSizeInt = entityStringList.size();
        List<String> lineStringList = new ArrayList<>(entityStringListSizeInt + 1);
        String headerString = periodStringList.stream().map((item) -> StrUtils.getTargetLengthString(item, targetLengthInt)).collect(Collectors.joining("|"));
        // The corner field is blank padding, so header columns line up with the row values.
        lineStringList.add(StrUtils.format("{}|{}", StrUtils.repeatAndJoin(" ", targetLengthInt), headerString));
        for (int i = 0; i < entityStringListSizeInt; i++) {
            String rowString = Arrays.stream(intArray[i]).mapToObj((item) -> StrUtils.getTargetLengthString(ObjUtils.getString(item), targetLengthInt)).collect(Collectors.joining("|"));
            lineStringList.add(StrUtils.format("{}|{}", StrUtils.getTargetLengthString(entityStringList.get(i), targetLengthInt), rowString));
        }
        return lineStringList;
    }

    /**
     * 获得结果图的关联数组
     * @param entityGraphHelper
     * @param periodGraphHelper
     * @param intArray
     * @return
     */
    public static int[][] getResultGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] intArray) {
        // Builds a 0/1 matrix on a clone of intArray. A non-zero cell becomes 1 only when it
        // equals the entity leaf count below its row times the period leaf count below its column.
        // Example: with 2 entity leaves and 3 period leaves, a cell of 6 gives 1 and a cell of 5
        // gives 0. Rows and columns are taken by position in the node id lists.
        List<String> entityStringList = entityGraphHelper.getNodeIdStringList();
        List<String> periodStringList = periodGraphHelper.getNodeIdStringList();
        int periodStringListSizeInt = periodStringList.size();
        int[][] resultGraphArray = NumberUtils.getDeepCloneIntArray(intArray);
        int entityStringListSizeInt = entityStringList.size();
        for (int i = 0; i < entityStringListSizeInt; i++) {
            for (int j = 0; j < periodStringListSizeInt; j++) {
                // 值为0的点不进行判断
                int cellInt = intArray[i][j];
                // Zero cells keep the cloned 0 and skip the leaf lookups.
                if (cellInt != 0) {
                    Set<String> entityLeafNodeIdSet = entityGraphHelper.getLeafNodeIdStringSet(entityStringList.get(i));
                    Set<String> periodLeafNodeIdSet = periodGraphHelper.getLeafNodeIdStringSet(periodStringList.get(j));
                    if (entityLeafNodeIdSet.size() * periodLeafNodeIdSet.size() != cellInt) {
                        resultGraphArray[i][j] = 0;
                    } else {
                        resultGraphArray[i][j] = 1;
                    }
                }
            }
        }
        return resultGraphArray;
    }

    /**
     * 根据结果图获得查询型边列表
     * @param columnStringSet
     * @param entityGraphHelper
     * @param periodGraphHelper
     * @param resultGraphArray
     * @return
     */
    public static List<EdgePojo> getByResultEdgePojoList(Set<String> columnStringSet, GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] resultGraphArray) {
        // Only period nodes in columnStringSet are scanned, in the helper's order. Each non-zero
        // cell becomes an edge, and the block of that entity's reachable rows by that period's
        // reachable columns is then zeroed in the clone. This stops cells under a chosen edge from
        // being emitted again. The output therefore depends on list order.
        List<String> entityNodeIdList = entityGraphHelper.getNodeIdStringList();
        List<String> periodNodeIdList = periodGraphHelper.getNodeIdStringList().stream().filter(columnStringSet::contains).collect(Collectors.toList());
        List<EdgePojo> edgePojoList = new LinkedList<>();
        int[][] deepCloneResultGraphArray = NumberUtils.getDeepCloneIntArray(resultGraphArray);
        for (String entityNodeIdString : entityNodeIdList) {
            for (String periodNodeIdString : periodNodeIdList) {
                int resultInt = deepCloneResultGraphArray[entityGraphHelper.getIndexInteger(entityNodeIdString)][periodGraphHelper.getIndexInteger(periodNodeIdString)];
                if (resultInt == 0) {
                    continue;
                }
                EdgePojo edgePojo = new EdgePojo().setFromString(entityNodeIdString).setToString(periodNodeIdString);
                edgePojoList.add(edgePojo);
                // Passing false also zeroes this edge's own cell, because Guava's reachableNodes
                // includes the start node.
                getSwitchEnableGraphArray(entityGraphHelper, periodGraphHelper, deepCloneResultGraphArray, false, edgePojo);
            }
        }
        return edgePojoList;
    }

    /**
     * 将 edge 点开放或关闭
     * @param entityGraphHelper
     * @param periodGraphHelper
     * @param intArray
     * @param enableBoolean
     * @param edgePojoList
     */
    public static int[][] getSwitchEnableGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] intArray, boolean enableBoolean, List<EdgePojo> edgePojoList) {
        // Writes 1 or 0 into every cell whose row is reachable from an edge's from-node and whose
        // column is reachable from its to-node, start nodes included. Example: an edge E→P, where
        // E has two children and P has one, sets 3×2 = 6 cells.
        if (edgePojoList == null || edgePojoList.isEmpty()) {
            return intArray;
        }
        int valueInt = enableBoolean ? 1 : 0;
        List<String> entityNodeIdStringList = entityGraphHelper.getNodeIdStringList();
        List<String> periodNodeIdStringList = periodGraphHelper.getNodeIdStringList();
        for (EdgePojo edgePojo : edgePojoList) {
            // An edge is skipped when either of its ids is absent from the matching helper's node
            // list.
            if (entityNodeIdStringList.contains(edgePojo.getFromString()) && periodNodeIdStringList.contains(edgePojo.getToString())) {
                for (String entityString : Graphs.reachableNodes(entityGraphHelper.getGraph(), edgePojo.getFromString())) {
                    for (String periodString : Graphs.reachableNodes(periodGraphHelper.getGraph(), edgePojo.getToString())) {
                        intArray[entityGraphHelper.getIndexInteger(entityString)][periodGraphHelper.getIndexInteger(periodString)] = valueInt;
                    }
                }
            }
        }
        return intArray;
    }

    /**
     * 将 edge 点开放或关闭
     * @param entityGraphHelper
     * @param periodGraphHelper
     * @param intArray
     * @param enableBoolean
     * @param edgePojoArray
     */
    public static int[][] getSwitchEnableGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] intArray, boolean enableBoolean, EdgePojo...edgePojoArray) {
        // When no edges are passed, the list is empty and intArray comes back unchanged.
        return getSwitchEnableGraphArray(entityGraphHelper, periodGraphHelper, intArray, enableBoolean, Arrays.asList(edgePojoArray));
    }

    /**
     * 获得节点集合
     * @param edgePojoList 边列表（图）
     * @return
     */
    public static List<NodePojo> getNodePojoList(List<EdgePojo> edgePojoList, String rootNodeIdString) {
        // 获得每个节点的继承关系
        Map<String, List<String>> relationMap = new LinkedHashMap<>(16);
        // Successors are grouped per from-node in first-seen edge order, and a repeated edge is
        // kept once. A breadth-first walk from the root then creates new NodePojo objects with
        // level, parent and children. Example: edges A→B, A→C and B→D with root A give A(0), B(1),
        // C(1), D(2).
        for (EdgePojo edgePojo : edgePojoList) {
            List<String> relationSuccessorNodeIdStringList = relationMap.computeIfAbsent(edgePojo.getFromString(), (key) -> new LinkedList<>());
            if (!relationSuccessorNodeIdStringList.contains(edgePojo.getToString())) {
                relationSuccessorNodeIdStringList.add(edgePojo.getToString());
            }
        }
        // 返回的结果
        List<NodePojo> resultNodePojoList = new LinkedList<>();
        // 要检查的节点对象
        List<NodePojo> nodePojoList = new LinkedList<>();
        // 初始加入点
        nodePojoList.add(new NodePojo().setNodeIdString(rootNodeIdString).setLevelInteger(0));
        // 下一轮的点
        List<NodePojo> _nodePojoList = new LinkedList<>();
        // No visited ids are tracked. A node reached by two paths appears once per path, and edges
        // reachable from the root must form no cycle, or this loop never ends.
        while (true) {
            for (NodePojo nodePojo : nodePojoList) {
                resultNodePojoList.add(nodePojo);
                List<String> successorNodeIdStringList = relationMap.get(nodePojo.getNodeIdString());
                // Nodes without successors get no child list. A root that starts no edge yields
                // just the root.
                if (successorNodeIdStringList == null || successorNodeIdStringList.isEmpty()) {
                    continue;
                }
                List<NodePojo> childNodePojoList = new ArrayList<>(successorNodeIdStringList.size());
                for (String successorNodeIdString : successorNodeIdStringList) {
                    childNodePojoList.add(new NodePojo().setNodeIdString(successorNodeIdString).setLevelInteger(nodePojo.getLevelInteger() + 1).setParentNodePojo(nodePojo));
                }
                nodePojo.setChildNodePojoList(childNodePojoList);
                _nodePojoList.addAll(childNodePojoList);
            }
            if (_nodePojoList.isEmpty()) {
                break;
            }
            nodePojoList.clear();
            nodePojoList.addAll(_nodePojoList);
            _nodePojoList.clear();
        }
        return resultNodePojoList;
    }

    /**
     * 获得节点集合（挂在第一个有继承关系的点下面）
     * @param edgePojoList 边列表（图）
     * @return
     */
    public static List<NodePojo> getNodePojoList(List<EdgePojo> edgePojoList) {
        // The first edge's from-node becomes the root, so the list must be non-empty. Nodes not
        // reachable from that root are left out.
        return getNodePojoList(edgePojoList, edgePojoList.get(0).getFromString());
    }

    /**
     * 内部算法，获得所有尾点
     * @param nodeIdString
     * @return
     */
    public static Set<String> getLeafNodeIdStringSet(Graph<String> graph, String nodeIdString) {
        // Walks level by level and collects the reachable nodes that have no successors. If the
        // start node has no successors, it is returned itself. A node queued twice through diamond
        // paths is stored once by the set.
        Set<String> leafNodeIdSet = new HashSet<>(16);
        // 要检查的点集合
        List<String> successorNodeIdStringList = new LinkedList<>();
        successorNodeIdStringList.add(nodeIdString);
        // 下一批要检测的点集合
        List<String> _successorNodeIdStringList = new LinkedList<>();
        int levelInt = 1;
        while (true) {
            for (String successorNodeIdString : successorNodeIdStringList) {
                Set<String> successorNodeIdStringSet = graph.successors(successorNodeIdString);
                if (successorNodeIdStringSet.isEmpty()) {
                    leafNodeIdSet.add(successorNodeIdString);
                    continue;
                }
                _successorNodeIdStringList.addAll(successorNodeIdStringSet);
            }
            if (_successorNodeIdStringList.isEmpty()) {
                break;
            }
            // An acyclic walk needs fewer levels than there are nodes, so exceeding that count
            // means a cycle. Example: in a 2-node graph with A→B→A, A yields B and 1 >= 2 fails. B
            // then yields A and 2 >= 2 throws.
            if (levelInt++ >= graph.nodes().size()) {
                throw new RuntimeException("The graph must not contain a cycle below the root node.");
            }
            successorNodeIdStringList.clear();
            successorNodeIdStringList.addAll(_successorNodeIdStringList);
            _successorNodeIdStringList.clear();
        }
        return leafNodeIdSet;
    }

    /**
     * 根据边集合获得有向图
     * @param edgePojoCollection
     * @return
     */
    public static MutableGraph<String> getGraph(Collection<EdgePojo> edgePojoCollection) {
        // putEdge adds missing endpoints and stores a repeated edge once, so only nodes that
        // appear on some edge end up in the graph. The default directed builder disallows
        // self-loops, so an edge from a node to itself throws.
        final MutableGraph<String> graph = GraphBuilder.directed().build();
        for (EdgePojo edgePojo : edgePojoCollection) {
            graph.putEdge(edgePojo.getFromString(), edgePojo.getToString());
        }
        return graph;
    }

}
