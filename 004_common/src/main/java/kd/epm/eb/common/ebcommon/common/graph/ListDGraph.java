/*
 * Stores a directed graph as a node list plus, at the same index, a list of the edges leaving that
 * node, so a node's position in nodes is its index everywhere. Nodes are located by equals through
 * indexOf, a linear scan. Edges are accepted only between nodes already added. visit combines two
 * breadth-first passes from distances, and visitAllRoad runs a backtracking depth-first search
 * through walk.
 */
package kd.epm.eb.common.ebcommon.common.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * description: 以邻接表保存的有向图
 *
 * @param <V> 节点的数据类型.
 */
public class ListDGraph<V> implements DGraph<V> {

    /**
     * 节点数据，下标即节点索引
     */
    private final List<V> nodes = new ArrayList<>(16);

    /**
     * 每个节点出发的边
     */
    private final List<List<Edge<V>>> outEdges = new ArrayList<>(16);

    @Override
    public int add(V elem) {
        // Adding an equal node again returns its existing index instead of storing a duplicate.
        int index = nodes.indexOf(elem);
        if (index > -1) {
            return index;
        }
        nodes.add(elem);
        outEdges.add(new LinkedList<>());
        return nodes.size() - 1;
    }

    /**
     * Both ends must already be nodes of the graph; an edge with an unknown end, or one already
     * present, is ignored.
     */
    @Override
    public void add(Edge<V> edge) {
        int head = nodes.indexOf(edge.getHead());
        int foot = nodes.indexOf(edge.getFoot());
        if (head < 0 || foot < 0 || get(head, foot) != null) {
            return;
        }
        outEdges.get(head).add(edge);
    }

    @Override
    public V remove(V elem) {
        int index = nodes.indexOf(elem);
        if (index < 0) {
            return null;
        }
        // Removing by index shifts every later node down one place, so indexes obtained earlier
        // from add become stale.
        nodes.remove(index);
        outEdges.remove(index);
        // Then drops every remaining edge that points at the removed node, so no edge refers to a
        // node that is gone.
        for (List<Edge<V>> edges : outEdges) {
            edges.removeIf(e -> e.getFoot() == null ? elem == null : e.getFoot().equals(elem));
        }
        return elem;
    }

    @Override
    public Edge<V> remove(Edge<V> edge) {
        int head = nodes.indexOf(edge.getHead());
        if (head < 0) {
            return null;
        }
        // Matches by Edge.equals on head and foot, so an equal edge built elsewhere removes the
        // stored one.
        return outEdges.get(head).remove(edge) ? edge : null;
    }

    @Override
    public V get(int index) {
        if (index < 0 || index >= nodes.size()) {
            return null;
        }
        return nodes.get(index);
    }

    @Override
    public Edge<V> get(int head, int foot) {
        if (head < 0 || head >= nodes.size() || foot < 0 || foot >= nodes.size()) {
            return null;
        }
        V footElem = nodes.get(foot);
        for (Edge<V> edge : outEdges.get(head)) {
            // Compares the stored foot null-aware with equals; since add(Edge) rejects repeats, at
            // most one edge per head and foot pair exists.
            if (footElem == null ? edge.getFoot() == null : footElem.equals(edge.getFoot())) {
                return edge;
            }
        }
        return null;
    }

    /**
     * The nodes lying on a shortest path from head to foot, head and foot themselves left out,
     * ordered by their distance from head. Empty when there is no path or the path is a single edge.
     */
    @Override
    public List<V> visit(V head, V foot) {
        List<V> result = new ArrayList<>(16);
        int headIndex = nodes.indexOf(head);
        int footIndex = nodes.indexOf(foot);
        if (headIndex < 0 || footIndex < 0 || headIndex == footIndex) {
            return result;
        }
        // A -1 at footIndex means foot cannot be reached from head, so the result stays empty.
        int[] fromHead = distances(headIndex, false);
        int shortest = fromHead[footIndex];
        if (shortest < 0) {
            return result;
        }
        int[] toFoot = distances(footIndex, true);
        // A node lies on some shortest path when its distance from head plus its distance to foot
        // equals the shortest length. Example: edges A->B, A->C, B->D and C->D give visit(A, D) a
        // shortest length of 2 and return B and C, both at step 1. Results are grouped by step
        // and, within a step, follow node order.
        for (int step = 1; step < shortest; step++) {
            for (int i = 0; i < nodes.size(); i++) {
                if (fromHead[i] == step && toFoot[i] >= 0 && fromHead[i] + toFoot[i] == shortest) {
                    result.add(nodes.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Every simple path from head to foot, each listed from head to foot inclusive.
     */
    @Override
    public List<List<V>> visitAllRoad(V head, V foot) {
        List<List<V>> roads = new ArrayList<>(16);
        int headIndex = nodes.indexOf(head);
        int footIndex = nodes.indexOf(foot);
        if (headIndex < 0 || footIndex < 0) {
            return roads;
        }
        // onPath marks the nodes on the current path so walk never revisits one, which keeps
        // cycles from looping forever.
        boolean[] onPath = new boolean[nodes.size()];
        Deque<Integer> path = new ArrayDeque<>();
        path.addLast(headIndex);
        onPath[headIndex] = true;
        walk(headIndex, footIndex, onPath, path, roads);
        return roads;
    }

    private void walk(int current, int footIndex, boolean[] onPath, Deque<Integer> path, List<List<V>> roads) {
        // On reaching foot, copies the reused path deque into a new list. If head equals foot, the
        // first call ends here at once with the single road [head].
        if (current == footIndex) {
            List<V> road = new ArrayList<>(path.size());
            for (Integer index : path) {
                road.add(nodes.get(index));
            }
            roads.add(road);
            return;
        }
        for (Edge<V> edge : outEdges.get(current)) {
            int next = nodes.indexOf(edge.getFoot());
            if (next < 0 || onPath[next]) {
                continue;
            }
            onPath[next] = true;
            path.addLast(next);
            walk(next, footIndex, onPath, path, roads);
            // Undoing both marks after the recursive call lets a node appear on other roads.
            // Example: edges A->B, A->C, B->C and C->D give roads [A, B, C, D] and [A, C, D].
            path.removeLast();
            onPath[next] = false;
        }
    }

    /**
     * Breadth-first edge counts from start (along the edges, or against them when reverse), -1
     * for nodes that cannot be reached.
     */
    private int[] distances(int start, boolean reverse) {
        int[] dist = new int[nodes.size()];
        Arrays.fill(dist, -1);
        dist[start] = 0;
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int current = queue.poll();
            // Tries every unreached node and asks get for a connecting edge; reverse swaps the
            // ends so the walk follows edges backwards. A first visit is the smallest count,
            // because the queue releases nodes in distance order.
            for (int next = 0; next < nodes.size(); next++) {
                if (dist[next] >= 0) {
                    continue;
                }
                Edge<V> edge = reverse ? get(next, current) : get(current, next);
                if (edge != null) {
                    dist[next] = dist[current] + 1;
                    queue.add(next);
                }
            }
        }
        return dist;
    }
}
