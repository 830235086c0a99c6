package kd.epm.eb.business.bizrule.entity;

import java.util.List;
import java.util.Set;

public class GraphNode {

    public GraphNode() {
        // GAP: body to write
    }

    public GraphNode(Long id, String number) {
        // GAP: body to write
    }

    public GraphNode(Long ruleId) {
        // GAP: body to write
    }

    public GraphNode(Object id) {
        // GAP: body to write
    }

    public GraphNode(Long id, String number, String name) {
        // GAP: body to write
    }

    public GraphNode(Object nodeId, int currSeq) {
        // GAP: body to write
    }

    public Long getNodeId() {
        // GAP: body to write
        return null;
    }

    public List<Long> getSuccessors() {
        // GAP: body to write
        return null;
    }

    public Set<Long> getOffsetSuccessors() {
        // GAP: body to write
        return null;
    }

    public void addSuccessor(Long value) {
        // GAP: body to write
    }

    public void addOffsetSuccessor(Long id) {
        // GAP: body to write
    }

    public boolean equals(GraphNode graphNode) {
        // GAP: body to write
        return false;
    }

    public Object getNodeNumber() {
        // GAP: body to write
        return null;
    }

    public Object getNodeName() {
        // GAP: body to write
        return null;
    }
}
