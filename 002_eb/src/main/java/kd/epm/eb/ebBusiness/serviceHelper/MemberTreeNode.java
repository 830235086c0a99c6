/*
 * An in-memory tree node for a dimension member, carrying id, number, name, a copy-source id and
 * an optional map of custom data. Callers link nodes themselves: addChild does not set the child's
 * parent, so setParent has to be called separately for getParent and getSiblings to work. The
 * children list is created on first addChild, so getChildren returns null for a node that never
 * had a child, while isLeaf treats null and empty alike.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemberTreeNode {
    private Long id;
    private String number;
    private String name;
    private Long copyFromId;
    private MemberTreeNode parent;
    private List<MemberTreeNode> children;

    private Map<String,Object> data;//可以自定义的节点信息数据

    public  MemberTreeNode(Long id ,String number,String name, Long copyFromId){
        this.id = id;
        this.number = number;
        this.name = name;
        this.copyFromId =copyFromId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Creates the list on first use; duplicates are not checked, so adding the same node twice
     * lists it twice.
     */
    public void addChild(MemberTreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public MemberTreeNode getParent() {
        return parent;
    }

    public void setParent(MemberTreeNode parent) {
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getCopyFromId() {
        return copyFromId;
    }

    public List<MemberTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf(){
        return children == null || children.isEmpty();
    }

    /**
     * Depth-first, pre-order walk: childType 0 keeps every descendant, 1 only non-leaf ones and 2
     * only leaves, while any other value keeps nothing. Every non-leaf child is descended into
     * whatever the filter. Example: root with children A (child B) and C gives [A, B, C] for 0,
     * [A] for 1 and [B, C] for 2.
     */
    public List<MemberTreeNode>  getAllChildren(int childType){

        List<MemberTreeNode> nodes =new ArrayList<>();

        if (children == null){

           return nodes;
        }
        for (MemberTreeNode node :children){
            switch (childType) {
                case 0:
                    nodes.add(node);
                    break;
                case 1:
                    if (!node.isLeaf()){
                        nodes.add(node);
                    }
                    break;
                case 2:
                    if (node.isLeaf()){
                        nodes.add(node);
                    }
                    break;
            }
            if (!node.isLeaf()) {
                nodes.addAll(node.getAllChildren(childType));
            }

        }
        return nodes;
    }

    public List<MemberTreeNode>  getDescendants(){
        return getAllChildren(0);

    }

    /**
     * Siblings are excluded by id equality, not by identity, so any child sharing this node's id
     * is left out too.
     */
    public List<MemberTreeNode> getSiblings(){
        List<MemberTreeNode> ids =new ArrayList<>();
        if (getParent() == null){

            return ids;
        }
        // The parent's children list must be non-null, which holds when this node was added to the
        // parent with addChild.
        for (MemberTreeNode node :getParent().getChildren()){
            if (!node.getId().equals(id)){
                ids.add(node);
            }
        }
        return ids;
    }

}
