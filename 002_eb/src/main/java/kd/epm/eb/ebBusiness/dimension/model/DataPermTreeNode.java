/*
 * Represents a member as a node in a tree that addChild builds by appending to the child list and
 * pointing each child back at its parent. Each node carries an id, name and number, a list of
 * permission numbers created on first access, a map of custom attributes and an order value, dseq,
 * which compareTo uses. iterate walks the tree down to a depth limit, and getChildNodeByNodeId
 * searches the subtree by id.
 */
package kd.epm.eb.ebBusiness.dimension.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@SuppressWarnings("all")
public class DataPermTreeNode implements Comparable, Serializable {
    /**
     * 序号
     */
    private List<Integer> permNums;

    private String oldPermNumsStr;

    /**
     * 成员编码
     */
    private String number;
    /**
     * 成员的id
     */
    private Long id;
    /**
     * 成员的名称
     */
    private String name;
    /**
     * 包含的子节点
     */
    private List<DataPermTreeNode> children = new LinkedList<>();
    /**
     * 成员上的自定义属性
     */
    private Map<String, Object> detailData;

    /**
     * This is the ordering key that compareTo reads. It defaults to 0, so nodes that are never
     * given a value compare as equal.
     */
    private int dseq = 0;

    private DataPermTreeNode parent;

    private boolean enable = true;


    private boolean isShareNode = false;

    public DataPermTreeNode(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public DataPermTreeNode(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /**
     * Creates an empty list on the first call and keeps it, so callers can add to the returned
     * list directly. A list passed to setPermNums, including null, replaces it.
     */
    public List<Integer> getPermNums() {
        if (permNums==null){
            permNums = new ArrayList<>();
        }
        return permNums;
    }

    public void setPermNums(List<Integer> permNums) {
        this.permNums = permNums;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getOldPermNumsStr() {
        return oldPermNumsStr;
    }

    public void setOldPermNumsStr(String oldPermNumsStr) {
        this.oldPermNumsStr = oldPermNumsStr;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the same live list as getChildren, so a change made through either method shows in
     * both.
     */
    public List<DataPermTreeNode> getChilds() {
        return children;
    }

    public boolean isShareNode() {
        return isShareNode;
    }

    public void setShareNode(boolean shareNode) {
        isShareNode = shareNode;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return detailData;
    }

    public DataPermTreeNode getParent() {
        return parent;
    }

    public void setParent(DataPermTreeNode parent) {
        this.parent = parent;
    }

    public List<DataPermTreeNode> getChildren(){
        return children;
    }

    /**
     * Appends without checking for duplicates and makes this node the child's parent, overwriting
     * any earlier parent link.
     */
    public void addChild(DataPermTreeNode child) {
        children.add(child);
        child.setParent(this);
    }

    /**
     * Matches children by id rather than by reference, so every child with that id is removed, and
     * the removed node keeps its parent link.
     */
    public boolean removeChild(DataPermTreeNode child) {
        return children.removeIf(p -> child.getId().equals(p.getId()));
    }

    /**
     * A node whose child list holds only null entries also counts as a leaf.
     */
    public boolean isLeaf() {
        if(getChildren() == null || getChildren().size() == 0) {
            return true;
        }
        for(DataPermTreeNode node : getChildren()) {
            if(node != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visits in pre-order, this node first. maxLevel 0 visits only this node, and maxLevel 1 also
     * visits the direct children, and so on for deeper levels.
     */
    public void iterate(int maxLevel, Consumer<DataPermTreeNode> callback) {
        callback.accept(this);
        if(maxLevel > 0 && getChildren() != null) {
            for(DataPermTreeNode child : getChildren()) {
                child.iterate(maxLevel - 1, callback);
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }

    public void setDetailData(Map<String, Object> detailData) {
        this.detailData = detailData;
    }

    @Override
    public int compareTo(Object o) {
        // Sorts in ascending order of dseq; dseq 3 against 5 gives -2, so the node with 3 comes
        // first.
        return this.getDseq() - ((DataPermTreeNode)o).getDseq();
    }

    /**
     * 在当前节点及其子树中查找指定id的节点，找不到时返回null
     */
    public DataPermTreeNode getChildNodeByNodeId(Long nodeId){
        DataPermTreeNode node = null;
        // nodeId must not be null, because equals is called on it. Children are searched in list
        // order, and the first match in pre-order is returned.
        if (nodeId.equals(this.getId())){
            node = this;
        }else {
            if(this.getChildren()!=null) {
                for (Iterator iterator = this.getChildren().iterator(); iterator.hasNext(); ) {
                     node = ((DataPermTreeNode) iterator.next()).getChildNodeByNodeId(nodeId);
                    if (node!=null){
                        break;
                    }
                }
            }
        }
        return node;
    }

}
