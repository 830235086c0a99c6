/*
 * Holds one table area of a relation graph node. It keeps a style for the whole area and the
 * ordered list of rows, and each row carries its own style and cells.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

/**
*
* @Description: 数据表区域
*/
public class RelationGraphNodeDataAreaPojo {
	private StylePojo								stylePojo;
	private List<RelationGraphNodeDataRowPojo>		relationGraphNodeDataRowPojoList;
	public StylePojo getStylePojo() {
		return stylePojo;
	}
	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}
	public List<RelationGraphNodeDataRowPojo> getRelationGraphNodeDataRowPojoList() {
		return relationGraphNodeDataRowPojoList;
	}
	/**
	 * Stores the given list reference itself, so later changes to that list show through here.
	 */
	public void setRelationGraphNodeDataRowPojoList(List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList) {
		this.relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList;
	}

}
