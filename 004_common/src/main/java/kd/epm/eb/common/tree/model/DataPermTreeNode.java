/*
 * Deprecated tree node for data-permission editing, holding an id, name, number, permission
 * numbers, the previous permission string, a sort sequence and detail data. Children live in one
 * linked list, returned by both getChilds and getChildren, and addChild sets each child's
 * back-link to its parent. Nodes sort by dseq. iterate walks the tree down to a depth limit, and
 * getChildNodeByNodeId finds a node by id.
 */
package kd.epm.eb.common.tree.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@Deprecated
public class DataPermTreeNode implements Comparable, Serializable {
	private List<Integer> permNums;
	private String oldPermNumsStr;
	private String number;
	private Long id;
	private String name;
	private List<DataPermTreeNode> children = new LinkedList<>();
	private Map<String, Object> detailData;
	
	private int dseq = 0;
	
	private DataPermTreeNode parent;
	private boolean enable = true;
	private boolean isShareNode = false;

	public DataPermTreeNode(Long id, String name){
		this.id = id;
		this.name = name;
	}
	
	public DataPermTreeNode(Long id, String name, String number){
		this.id = id;
		this.name = name;
		this.number = number;
	}

	public List<Integer> getPermNums() {
		// Created on first read, so callers can add to the returned list even if none was set.
		if(permNums == null){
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
	
	public List<DataPermTreeNode> getChilds(){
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
		return this.id;
	}
	
	public String getName(){
		return this.name;
	}

	/**
	 * Returns the same map as getDetailData, typed as Object.
	 */
	public Object getData() {
		return this.detailData;
	}
	
	public DataPermTreeNode getParent() {
        return parent;
    }

    public void setParent(final DataPermTreeNode parent) {
        this.parent = parent;
    }
    
    public List<DataPermTreeNode> getChildren() {
        return children;
    }

    public void addChild(final DataPermTreeNode child) {
        children.add(child);
        child.setParent(this);
    }
    
    public boolean removeChild(final DataPermTreeNode child) {
        // Compares ids, so every child with the given id is removed, not just the same instance.
        return children.removeIf(p->child.getId().equals(p.getId()));
    }

	public boolean isLeaf() {
		// Null entries do not count as children, so a node whose list holds only nulls is a leaf.
		if(getChildren() == null || getChildren().size() == 0){
			return true;
		}
		for(DataPermTreeNode node : getChildren()){
			if(node != null){
				return false;
			}
		}
		
		return true;
	}


	/**
	 * Visits this node before its children; maxLevel counts levels below it, so 0 visits only this
	 * node and 1 adds its direct children.
	 */
	public void iterate(int maxLevel, Consumer<DataPermTreeNode> callback) {
		callback.accept(this);
		
		if(maxLevel > 0){
			if(getChildren() == null)
				return;
			for(DataPermTreeNode child: getChildren()){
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
		// Ascending by dseq: a node with dseq 2 compared with one at 5 gives -3, so the dseq 2
		// node sorts first.
		return this.getDseq() - ((DataPermTreeNode)o).getDseq();
	}

	public DataPermTreeNode getChildNodeByNodeId(Long nodeId) {
		DataPermTreeNode node = null;
		// Depth-first search that checks this node first and returns the first match in child
		// order, or null when no node in the subtree has the id.
		if(nodeId.equals(getId())){
			node = this;
		}else{
			if(getChildren() != null){
				Iterator<DataPermTreeNode> iterator = getChildren().iterator();
				while(iterator.hasNext()){
					DataPermTreeNode childNode = iterator.next();
					node = childNode.getChildNodeByNodeId(nodeId);
					if(node != null){
						break;
					}
				}
			}
		}
		return node;
	}

}
