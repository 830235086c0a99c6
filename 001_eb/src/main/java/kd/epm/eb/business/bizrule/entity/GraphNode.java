package kd.epm.eb.business.bizrule.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A rule as a node of the rule graph. Nodes are equal when their rule ids are equal, so a node
 * made from an id alone finds the full node in a graph.
 */
public class GraphNode {

    private Long nodeId;

    private String nodeNumber;

    private String nodeName;

    /**
     * 计算顺序
     */
    private int seq;

    /**
     * 后继规则
     */
    private List<Long> successors = new ArrayList<>(4);

    /**
     * 期间偏移的后继规则
     */
    private Set<Long> offsetSuccessors = new HashSet<>(4);

    public GraphNode() {
    }

    public GraphNode(Long nodeId) {
        this.nodeId = nodeId;
    }

    public GraphNode(Long nodeId, String nodeNumber) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
    }

    public GraphNode(Long nodeId, int seq) {
        this.nodeId = nodeId;
        this.seq = seq;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getSeq() {
        return seq;
    }

    public List<Long> getSuccessors() {
        return successors;
    }

    public Set<Long> getOffsetSuccessors() {
        return offsetSuccessors;
    }

    /**
     * A successor already listed is not added again.
     */
    public void addSuccessor(Long successor) {
        if (!successors.contains(successor)) {
            successors.add(successor);
        }
    }

    public void addOffsetSuccessor(Long successor) {
        offsetSuccessors.add(successor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GraphNode)) {
            return false;
        }
        return Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return String.valueOf(nodeNumber == null ? nodeId : nodeNumber);
    }
}
