/*
 * Tells whether data tracking starts from a whole node or from a clicked cell.
 */
package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphDataTrackingTypeEnum {
	NODE,// 节点
	CELL // 点击cell

}
