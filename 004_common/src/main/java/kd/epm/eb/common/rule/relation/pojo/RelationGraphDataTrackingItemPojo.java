/*
 * Carries one step of data tracking through the relation graph. It holds the current node and
 * cell, the next node and that node's left-side cell ids, which side the item is on, and
 * dimension-to-member mappings. It also holds the members and cells found, an HTML info string,
 * per-item graph models and a name. A tracking package holds a list of these items under one model
 * id. Each field is plain mutable state; only setKeyString returns this for chaining, and the
 * other setters return nothing.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;

/**
 * 数据追踪数据包
 */
public class RelationGraphDataTrackingItemPojo {
	//类型：统计业务规则执行后数据中心对应的节点数；默认值
	private String											typeString;
	//数据操作类型
	private List<String>									operationTypeStringList;
	//当前节点Id
	private String											currentNodeIdString;
	//执行的单元格id
	private String											currentCellIdString;
	//下一个节点Id
	private String											laterNodeIdString;
	//所有左边单元格id集合编号
	private Set<String>										laterNodeLeftCellIdStringSet;
	//是否为左边，否的为右边
	private Boolean											leftBoolean;
	//维度与成员集合编号对应map
	private Map<String, String>								dimensionAndMemberNumberMap;
	//维度与成员集合编号set对应map
	private Map<String, Set<String>>						dimensionAndMemberNumberSetMap;
	//成员集合
	private List<MemberPojo>								memberPojoList;
	//数据追踪节点信息数据,链接
	private String											infoHtmlString;
	//数据追踪单元格数据
	private List<CellPojo>									cellPojoList;
	//数据追踪节点各个项节点图对象
	private Map<String, RelationGraphModelPojo>				itemRelationGraphModelPojoMap;
	//名称
	private String											nameString;
	//查询的节点之后没有规则,则删除后续的空节点
	private Boolean											withoutNextNodeBoolean;

	//下一个节点比以前节点多加的key。
	private String											keyString;
	
	public String getTypeString() {
		return typeString;
	}
	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}
	/**
	 * Several operation types may be held per item, in list order, and duplicates are kept.
	 */
	public List<String> getOperationTypeStringList() {
		return operationTypeStringList;
	}
	public void setOperationTypeStringList(List<String> operationTypeStringList) {
		this.operationTypeStringList = operationTypeStringList;
	}
	public String getCurrentNodeIdString() {
		return currentNodeIdString;
	}
	public void setCurrentNodeIdString(String currentNodeIdString) {
		this.currentNodeIdString = currentNodeIdString;
	}
	public String getCurrentCellIdString() {
		return currentCellIdString;
	}
	public void setCurrentCellIdString(String currentCellIdString) {
		this.currentCellIdString = currentCellIdString;
	}
	
	public String getLaterNodeIdString() {
		return laterNodeIdString;
	}
	public void setLaterNodeIdString(String laterNodeIdString) {
		this.laterNodeIdString = laterNodeIdString;
	}
	/**
	 * Ids of the next node's left cells; because this is a Set, a duplicate id is held once.
	 */
	public Set<String> getLaterNodeLeftCellIdStringSet() {
		return laterNodeLeftCellIdStringSet;
	}
	public void setLaterNodeLeftCellIdStringSet(Set<String> laterNodeLeftCellIdStringSet) {
		this.laterNodeLeftCellIdStringSet = laterNodeLeftCellIdStringSet;
	}
	
	/**
	 * Boxed Boolean: true means left and false means right, while null means neither was set, so
	 * unboxing it unchecked throws.
	 */
	public Boolean getLeftBoolean() {
		return leftBoolean;
	}
	public void setLeftBoolean(Boolean leftBoolean) {
		this.leftBoolean = leftBoolean;
	}
	/**
	 * Holds one member number per dimension key. The Set-valued map below holds several numbers
	 * per dimension, so one dimension can appear in both maps in different shapes.
	 */
	public Map<String, String> getDimensionAndMemberNumberMap() {
		return dimensionAndMemberNumberMap;
	}
	public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
		this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
	}
	
	public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
		return dimensionAndMemberNumberSetMap;
	}
	public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
		this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
	}
	public List<MemberPojo> getMemberPojoList() {
		return memberPojoList;
	}
	public void setMemberPojoList(List<MemberPojo> memberPojoList) {
		this.memberPojoList = memberPojoList;
	}
	public String getInfoHtmlString() {
		return infoHtmlString;
	}
	public void setInfoHtmlString(String infoHtmlString) {
		this.infoHtmlString = infoHtmlString;
	}
	public List<CellPojo> getCellPojoList() {
		return cellPojoList;
	}
	public void setCellPojoList(List<CellPojo> cellPojoList) {
		this.cellPojoList = cellPojoList;
	}
	/**
	 * Item graph models keyed by a String; putting a second model under the same key replaces the
	 * first.
	 */
	public Map<String, RelationGraphModelPojo> getItemRelationGraphModelPojoMap() {
		return itemRelationGraphModelPojoMap;
	}
	public void setItemRelationGraphModelPojoMap(Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap) {
		this.itemRelationGraphModelPojoMap = itemRelationGraphModelPojoMap;
	}
	public String getNameString() {
		return nameString;
	}
	public void setNameString(String nameString) {
		this.nameString = nameString;
	}
	/**
	 * Boxed, so null is a third state besides true and false that callers must handle.
	 */
	public Boolean getWithoutNextNodeBoolean() {
		return withoutNextNodeBoolean;
	}
	public void setWithoutNextNodeBoolean(Boolean withoutNextNodeBoolean) {
		this.withoutNextNodeBoolean = withoutNextNodeBoolean;
	}
	public String getKeyString() {
		return keyString;
	}

	/**
	 * Returns this, the only setter in this class that does, so it can end a chain such as new
	 * RelationGraphDataTrackingItemPojo().setKeyString(k).
	 */
	public RelationGraphDataTrackingItemPojo setKeyString(String keyString) {
		this.keyString = keyString;
		return this;
	}
}
