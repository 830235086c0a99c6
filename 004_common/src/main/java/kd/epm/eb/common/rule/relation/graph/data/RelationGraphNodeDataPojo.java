/*
 * Holds the data of one relation graph node: four flags for showing collapse and expand buttons on
 * the front and back sides, the node's table area, and a node-level style. Unlike the row and area
 * holders, every setter here returns this, so a node can be filled in one chained expression.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import kd.epm.eb.common.pojo.StylePojo;

/**
*
* @Description: 关联图节点数据
*/
public class RelationGraphNodeDataPojo {
	//前端是否显示前面收起按钮
	private Boolean								previousBoolean;
	//前端是否显示前面折叠展开按钮
	private Boolean								previousExpandBoolean;
	//前端是否显示后面收起按钮
	private Boolean								laterBoolean;
	//前端是否显示后面折叠展开按钮
	private Boolean								laterExpandBoolean;
	//数据表区域
	private RelationGraphNodeDataAreaPojo		relationGraphNodeDataAreaPojo;
	/**
	 * Node-level style, kept apart from the style held by the table area and the styles of its
	 * rows and cells.
	 */
	private StylePojo							stylePojo;

	public Boolean getPreviousBoolean() {
		return previousBoolean;
	}
	/**
	 * Returns this for chaining, e.g. new
	 * RelationGraphNodeDataPojo().setPreviousBoolean(true).setLaterBoolean(false) sets two flags
	 * in one expression.
	 */
	public RelationGraphNodeDataPojo setPreviousBoolean(Boolean previousBoolean) {
		this.previousBoolean = previousBoolean;
		return this;
	}
	public Boolean getPreviousExpandBoolean() {
		return previousExpandBoolean;
	}
	public RelationGraphNodeDataPojo setPreviousExpandBoolean(Boolean previousExpandBoolean) {
		this.previousExpandBoolean = previousExpandBoolean;
		return this;
	}
	public Boolean getLaterBoolean() {
		return laterBoolean;
	}
	public RelationGraphNodeDataPojo setLaterBoolean(Boolean laterBoolean) {
		this.laterBoolean = laterBoolean;
		return this;
	}
	public Boolean getLaterExpandBoolean() {
		return laterExpandBoolean;
	}
	public RelationGraphNodeDataPojo setLaterExpandBoolean(Boolean laterExpandBoolean) {
		this.laterExpandBoolean = laterExpandBoolean;
		return this;
	}
	public RelationGraphNodeDataAreaPojo getRelationGraphNodeDataAreaPojo() {
		return relationGraphNodeDataAreaPojo;
	}
	public RelationGraphNodeDataPojo setRelationGraphNodeDataAreaPojo(
			RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo) {
		this.relationGraphNodeDataAreaPojo = relationGraphNodeDataAreaPojo;
		return this;
	}
	public StylePojo getStylePojo() {
		return stylePojo;
	}
	public RelationGraphNodeDataPojo setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
		return this;
	}
}
