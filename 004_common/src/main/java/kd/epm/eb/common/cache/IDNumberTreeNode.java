/*
 * Holds a tree of id/number nodes linked both ways, with children in a lazily created list and
 * each node pointing to its parent. Downward queries walk the children depth-first. Upward queries
 * follow parent links, which only exist where callers set them with setParent. Ids are compared
 * with equals, so the argument must be a Long to match.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 基于id与number的树形结构
 **/
public class IDNumberTreeNode {

    private Long id;

    private String number;

    /**
     * Null for a root. It stays null until setParent is called, because addChild does not set it.
     */
    private IDNumberTreeNode parent;

    /**
     * Left null until the first addChild call. Readers treat null and an empty list alike.
     */
    private List<IDNumberTreeNode> children;

    /**
     * 初始化一个节点
     * @param id
     * @param number
     */
    public IDNumberTreeNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * 加入一个孩子节点
     * @param id
     */
    public void addChild(IDNumberTreeNode id){
        if(children == null){
            children = new ArrayList<>();
        }
        // Only the child list changes. The caller must also call setParent on the child for
        // parent, closest and getBrother to work from it.
        children.add(id);
    }

    /**
     * 获取父节点
     * @return
     */
    public IDNumberTreeNode getParent() {
        return parent;
    }

    /**
     * 设置父节点
     * @param parent
     */
    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
    }

    /**
     * 获取标识
     * @return
     */
    public Long getId() {
        return id;
    }

    /**
     * 获取编码
     * @return
     */
    public String getNumber() {
        return number;
    }

    /**
     * 是否叶子节点
     * @return
     */
    public boolean isLeaf(){
        return children == null || children.isEmpty();
    }

    /**
     * 获取所有子节点
     * @param childType 0-所有 1-非叶子节点 2-叶子节点
     * @return
     */
    public List<IDNumberTreeNode> getAllChildren(int childType){
        // Returns the result in pre-order. For a root with A (having child A1) and leaf B, type 0
        // gives [A, A1, B], type 1 gives [A] and type 2 gives [A1, B].
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        if(this.children == null) return nodes;
        for(IDNumberTreeNode node: children){
            switch (childType){
                case 0:nodes.add(node);break;
                case 1:
                    if(!node.isLeaf()){
                        nodes.add(node);
                    }
                    break;
                case 2:
                    if(node.isLeaf()){
                        nodes.add(node);
                    }
                    break;
            }
            // Recursion runs whatever the type, so a type outside 0 to 2 matches nothing at any
            // depth and yields an empty list.
            if(!node.isLeaf()) {
                nodes.addAll(node.getAllChildren(childType));
            }
        }
        return nodes;
    }

    /**
     * 获取所有子节点,包括叶子节点
     * @return
     */
    public List<IDNumberTreeNode> getAllChildren(){
        return getAllChildren(0);
    }

    /**
     * 获取兄弟节点
     * @return
     */
    public List<IDNumberTreeNode> getBrother(){
        List<IDNumberTreeNode> ids = new ArrayList<>();
        if(getParent() == null) return ids;
        for(IDNumberTreeNode node: getParent().getChildren()){
            // Siblings are excluded by id, so any sibling sharing this node's id is dropped as
            // well.
            if(!node.getId().equals(id)){
                ids.add(node);
            }
        }
        return ids;
    }

    /**
     * 根据标识,获取最近的父节点
     * @param id
     * @return
     */
    public IDNumberTreeNode parent(Object id){
        if(parent == null) return null;
        // The search starts at the parent, so a match on this node's own id is not returned.
        // Compare closest, which checks this node first.
        if(parent.getId().equals(id)){
            return parent;
        }
        else return parent.parent(id);
    }

    /**
     * 根据id向上追溯查询节点
     * @param id
     * @return
     */
    public IDNumberTreeNode closest(Object id){
        // A Long id equals only a Long, so passing Integer 5 finds nothing even when a node has id
        // 5L.
        if(getId().equals(id)) return this;
        else return parent==null?null:parent.closest(id);
    }

    /**
     * 获取直属下级
     * @return
     */
    public List<IDNumberTreeNode> getChildren() {
        // When children exist, the live list is returned and edits change this node. Otherwise a
        // new empty list is returned and changes to it are lost.
        return children == null?new ArrayList<>(0):children;
    }

    /**
     * 获取子节点标识
     * @return
     */
    public Set<Long> getChildrenIds() {
        Set<Long> ids = new HashSet<>();
        if(children != null){
            for(IDNumberTreeNode node: children){
                ids.add(node.getId());
            }
        }
        return ids;
    }

}
