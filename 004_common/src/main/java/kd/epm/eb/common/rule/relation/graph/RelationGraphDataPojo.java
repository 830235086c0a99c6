/*
 * Holds the graph payload: a root id, a list of nodes and a list of links, which Jackson maps to
 * the JSON names rootId, nodes and links. Nodes and links sit in separate lists, and this class
 * does not tie the root id or a link's ends to any node.
 */
package kd.epm.eb.common.rule.relation.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RelationGraphDataPojo {


    /**
     * 根节点id
     */
    @JsonProperty(value = "rootId")
    private String rootIdString;


    /**
     * 节点
     */
    @JsonProperty(value = "nodes")
    private List<RelationGraphNodePojo> relationGraphNodePojoList;


    /**
     * 箭头
     */
    @JsonProperty(value = "links")
    private List<RelationGraphLinkPojo> relationGraphLinkPojoList;

    /**
     * Jackson pairs this getter with its field through the shared implicit name rootIdString and
     * writes both under rootId. Renaming only one of the two would split them into separate
     * properties.
     */
    public String getRootIdString() {
        return rootIdString;
    }

    public void setRootIdString(String rootIdString) {
        this.rootIdString = rootIdString;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show in this
     * object. It is null until set.
     */
    public List<RelationGraphNodePojo> getRelationGraphNodePojoList() {
        return relationGraphNodePojoList;
    }

    public void setRelationGraphNodePojoList(List<RelationGraphNodePojo> relationGraphNodePojoList) {
        this.relationGraphNodePojoList = relationGraphNodePojoList;
    }

    public List<RelationGraphLinkPojo> getRelationGraphLinkPojoList() {
        return relationGraphLinkPojoList;
    }

    public void setRelationGraphLinkPojoList(List<RelationGraphLinkPojo> relationGraphLinkPojoList) {
        this.relationGraphLinkPojoList = relationGraphLinkPojoList;
    }
}
