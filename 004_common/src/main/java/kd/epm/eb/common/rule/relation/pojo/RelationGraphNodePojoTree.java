/*
 * Builds a tree of relation graph nodes for layout. Each entry wraps one node with its key string,
 * its following entries, a link back to its preceding entry, its depth, its local and total order,
 * and its coordinates. Links run both ways, so a walk that follows both later and before links
 * must track visited entries or it loops.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;

import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;

public class RelationGraphNodePojoTree {
	//当前节点numberIdString
	private String										currentString;
	//当前节点
	private RelationGraphNodePojo						currentRelationGraphNodePojo;
	//后面节点集合
	private List<RelationGraphNodePojoTree>				laterRelationGraphNodePojoTreeList;
	//前面节点
	private RelationGraphNodePojoTree					beforeRelationGraphNodePojoTree;
	//深度在前面
	private Integer										deepInteger;
	//前一个后一个排序
	private Integer										orderInteger;
	//总排序,在构建关联图时按照总排序进行排序，这样能保证构图是从左至右。
	private Integer										totalOrderInteger;
	//元素坐标
	private AxisPojo									axisPojo;

	public String getCurrentString() {
		return currentString;
	}
	public void setCurrentString(String currentString) {
		this.currentString = currentString;
	}
	public RelationGraphNodePojo getCurrentRelationGraphNodePojo() {
		return currentRelationGraphNodePojo;
	}
	public void setCurrentRelationGraphNodePojo(RelationGraphNodePojo currentRelationGraphNodePojo) {
		this.currentRelationGraphNodePojo = currentRelationGraphNodePojo;
	}
	/**
	 * An entry whose list is null or empty has no following entries.
	 */
	public List<RelationGraphNodePojoTree> getLaterRelationGraphNodePojoTreeList() {
		return laterRelationGraphNodePojoTreeList;
	}
	public void setLaterRelationGraphNodePojoTreeList(
			List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList) {
		this.laterRelationGraphNodePojoTreeList = laterRelationGraphNodePojoTreeList;
	}
	/**
	 * Only one preceding entry is held per tree entry, so a node reached from two predecessors
	 * needs a separate entry for each.
	 */
	public RelationGraphNodePojoTree getBeforeRelationGraphNodePojoTree() {
		return beforeRelationGraphNodePojoTree;
	}
	public void setBeforeRelationGraphNodePojoTree(RelationGraphNodePojoTree beforeRelationGraphNodePojoTree) {
		this.beforeRelationGraphNodePojoTree = beforeRelationGraphNodePojoTree;
	}
	public Integer getDeepInteger() {
		return deepInteger;
	}
	public void setDeepInteger(Integer deepInteger) {
		this.deepInteger = deepInteger;
	}
	public Integer getOrderInteger() {
		return orderInteger;
	}
	public void setOrderInteger(Integer orderInteger) {
		this.orderInteger = orderInteger;
	}
	/**
	 * Layout sorts by this value; e.g. entries with totals 2, 0, 1 are placed as 0, 1, 2 from left
	 * to right. It is a boxed Integer, so a null total must be handled before comparing.
	 */
	public Integer getTotalOrderInteger() {
		return totalOrderInteger;
	}
	public void setTotalOrderInteger(Integer totalOrderInteger) {
		this.totalOrderInteger = totalOrderInteger;
	}
	public AxisPojo getAxisPojo() {
		return axisPojo;
	}

	public void setAxisPojo(AxisPojo axisPojo) {
		this.axisPojo = axisPojo;
	}
}
