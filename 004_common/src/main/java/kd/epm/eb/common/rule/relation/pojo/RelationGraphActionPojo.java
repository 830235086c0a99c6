/*
 * Describes one interaction on the relation graph: its id, the id of the icon cell sent back, its
 * type as a String, and where it happened. The position is given by a holder with margins and
 * coordinates.
 */
package kd.epm.eb.common.rule.relation.pojo;

/**
 * 关联图交互
 * 
 */
public class RelationGraphActionPojo {
	//交互ID
	private String										idString;
	//返回给前端的图标Id
	private String										cellIdString;
	//交互类型
	private String										typeString;
	//交互位置
	private RelationGraphActionPositionPojo				relationGraphActionPositionPojo;

	public String getIdString() {
		return idString;
	}
	public void setIdString(String idString) {
		this.idString = idString;
	}
	public String getCellIdString() {
		return cellIdString;
	}
	public void setCellIdString(String cellIdString) {
		this.cellIdString = cellIdString;
	}
	public String getTypeString() {
		return typeString;
	}
	/**
	 * Any string is accepted; nothing here checks the value against a fixed list of types.
	 */
	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}
	public RelationGraphActionPositionPojo getRelationGraphActionPositionPojo() {
		return relationGraphActionPositionPojo;
	}
	public void setRelationGraphActionPositionPojo(RelationGraphActionPositionPojo relationGraphActionPositionPojo) {
		this.relationGraphActionPositionPojo = relationGraphActionPositionPojo;
	}

}
