/*
 * Represents a directed edge from head to foot for the graph classes. Equality and hash use both
 * ends, so ListDGraph can find and remove a stored edge through a separately built Edge with equal
 * ends. The ends have no setters.
 */
package kd.epm.eb.common.ebcommon.common.graph;

import java.util.Objects;

/**
 * description: 有向图的一条边，由首节点指向尾节点
 *
 * @param <V> 节点的数据类型.
 */
public class Edge<V> {

    /**
     * 首节点
     */
    private V head;

    /**
     * 尾节点
     */
    private V foot;

    public Edge(V head, V foot) {
        this.head = head;
        this.foot = foot;
    }

    public V getHead() {
        return head;
    }

    public V getFoot() {
        return foot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Edge)) {
            return false;
        }
        Edge<?> edge = (Edge<?>) o;
        return Objects.equals(head, edge.head) && Objects.equals(foot, edge.foot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(head, foot);
    }

    @Override
    public String toString() {
        return head + " -> " + foot;
    }
}
