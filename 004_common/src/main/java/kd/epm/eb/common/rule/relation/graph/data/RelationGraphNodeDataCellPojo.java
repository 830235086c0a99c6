/*
 * Holds one cell of a node's data table: an id, a list of type tags, a display value, a style, a
 * list of method descriptors, and a flag for keeping the background color when the value changes.
 * Rows hold lists of these cells.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.StylePojo;

/**
*
* @Description: 数据表单元格
*/
public class RelationGraphNodeDataCellPojo {
	private String						idString;
	/**
	 * A list rather than one value, so one cell can carry several type tags at once; the list may
	 * also be null or empty.
	 */
	private List<String>				typeStringList;
	private String						valueString;
	private StylePojo					stylePojo;
	private List<MethodPojo>			methodPojoList;
	private Boolean						notUpdateBackgroundColorBoolean;//某些状态下，后端操作修改公式值，但是并不需要改变背景颜色

	public String getIdString() {
		return idString;
	}
	public void setIdString(String idString) {
		this.idString = idString;
	}
	public List<String> getTypeStringList() {
		return typeStringList;
	}
	public void setTypeStringList(List<String> typeStringList) {
		this.typeStringList = typeStringList;
	}
	public String getValueString() {
		return valueString;
	}
	public void setValueString(String valueString) {
		this.valueString = valueString;
	}
	public StylePojo getStylePojo() {
		return stylePojo;
	}
	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}
	public List<MethodPojo> getMethodPojoList() {
		return methodPojoList;
	}
	public void setMethodPojoList(List<MethodPojo> methodPojoList) {
		this.methodPojoList = methodPojoList;
	}
	public Boolean getNotUpdateBackgroundColorBoolean() {
		return notUpdateBackgroundColorBoolean;
	}
	public void setNotUpdateBackgroundColorBoolean(Boolean notUpdateBackgroundColorBoolean) {
		this.notUpdateBackgroundColorBoolean = notUpdateBackgroundColorBoolean;
	}

}
