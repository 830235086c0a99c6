/*
 * Describes one box shown near a relation graph node: its id, style, display type, box style type,
 * message text, context menu items and an action type string. Each kind is a plain String, so
 * nothing here limits it to a fixed set. RelationGraphShowBoxParent collects these boxes into a
 * list.
 */
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;

/**
*
* @Description: 关联图节点周围的提示框
*/
public class RelationGraphShowBoxPojo {
	private String							idString;
	private StylePojo						stylePojo;
	//是鼠标移动过去出现的，还是右键菜单
	private String							typeString;
	private String							boxStyleTypeString;
	private String							messageString;
	//弹框右键时右键选项
	private List<ContextmenuItemComponent>	contextmenuItemComponentList;
	/**
	 * Held as a String, so its value is not checked against any enum here.
	 */
	private String							relationGraphActionPojoTypeString;

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public StylePojo getStylePojo() {
		return stylePojo;
	}

	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}

	public String getTypeString() {
		return typeString;
	}

	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}

	public String getBoxStyleTypeString() {
		return boxStyleTypeString;
	}

	public void setBoxStyleTypeString(String boxStyleTypeString) {
		this.boxStyleTypeString = boxStyleTypeString;
	}

	public String getMessageString() {
		return messageString;
	}

	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}

	public List<ContextmenuItemComponent> getContextmenuItemComponentList() {
		return contextmenuItemComponentList;
	}

	/**
	 * Each item carries its own selection flag, value and type; the list is stored as given.
	 */
	public void setContextmenuItemComponentList(List<ContextmenuItemComponent> contextmenuItemComponentList) {
		this.contextmenuItemComponentList = contextmenuItemComponentList;
	}

	public String getRelationGraphActionPojoTypeString() {
		return relationGraphActionPojoTypeString;
	}

	public void setRelationGraphActionPojoTypeString(String relationGraphActionPojoTypeString) {
		this.relationGraphActionPojoTypeString = relationGraphActionPojoTypeString;
	}

}
