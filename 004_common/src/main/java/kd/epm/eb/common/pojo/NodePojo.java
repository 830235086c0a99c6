/*
 * A tree node: it holds an id, a level, a link up to its parent and a list of its children. Every
 * setter returns the node, so nodes can be set up with chained calls.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * 树pojo
 */

public class NodePojo {
    private String nodeIdString;
    private Integer levelInteger;// 层级
    private NodePojo parentNodePojo;
    private List<NodePojo> childNodePojoList;


    public String getNodeIdString() {
        return nodeIdString;
    }

    public NodePojo setNodeIdString(String nodeIdString) {
        this.nodeIdString = nodeIdString;
        return this;
    }

    public Integer getLevelInteger() {
        return levelInteger;
    }

    public NodePojo setLevelInteger(Integer levelInteger) {
        this.levelInteger = levelInteger;
        return this;
    }

    public NodePojo getParentNodePojo() {
        return parentNodePojo;
    }

    /**
     * Setting the parent does not add this node to the parent's child list. Likewise,
     * setChildNodePojoList does not set the children's parents. Callers must keep both directions,
     * and the levels, in step themselves.
     */
    public NodePojo setParentNodePojo(NodePojo parentNodePojo) {
        this.parentNodePojo = parentNodePojo;
        return this;
    }

    public List<NodePojo> getChildNodePojoList() {
        return childNodePojoList;
    }

    public NodePojo setChildNodePojoList(List<NodePojo> childNodePojoList) {
        this.childNodePojoList = childNodePojoList;
        return this;
    }
}
