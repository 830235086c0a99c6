/*
 * Holds one row of a node's data table: a row style and the ordered cells of that row. It sits
 * between the area holder and the cell holder.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

/**
*
* @Description: 数据表行对象
*/
public class RelationGraphNodeDataRowPojo {
	private StylePojo									stylePojo;
	private List<RelationGraphNodeDataCellPojo>			relationGraphNodeDataCellPojoList;

	public StylePojo getStylePojo() {
		return stylePojo;
	}
	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}
	public List<RelationGraphNodeDataCellPojo> getRelationGraphNodeDataCellPojoList() {
		return relationGraphNodeDataCellPojoList;
	}
	/**
	 * Keeps the passed list itself, not a copy; passing null leaves the row with no cell list.
	 */
	public void setRelationGraphNodeDataCellPojoList(List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList) {
		this.relationGraphNodeDataCellPojoList = relationGraphNodeDataCellPojoList;
	}

}
