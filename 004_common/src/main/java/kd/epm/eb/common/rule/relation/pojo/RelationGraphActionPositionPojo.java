/*
 * Gives where an interaction sits on the graph: left and top margins as strings plus a list of
 * element coordinates.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;

/**
 * 关联图交互
 * 
 */
public class RelationGraphActionPositionPojo {
	//左边距
	private String								marginLeftString;
	//上边距
	private String								marginTopString;
	//关联图坐标集合
	private List<AxisPojo>						axisPojoList;
	/**
	 * Margins are text, not numbers, so any unit or format in them passes through unparsed.
	 */
	public String getMarginLeftString() {
		return marginLeftString;
	}
	public void setMarginLeftString(String marginLeftString) {
		this.marginLeftString = marginLeftString;
	}
	public String getMarginTopString() {
		return marginTopString;
	}
	public void setMarginTopString(String marginTopString) {
		this.marginTopString = marginTopString;
	}
	public List<AxisPojo> getAxisPojoList() {
		return axisPojoList;
	}
	public void setAxisPojoList(List<AxisPojo> axisPojoList) {
		this.axisPojoList = axisPojoList;
	}

}
