/*
 * Tells whether a node id holds a business rule's id or its number.
 */
package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphNodeIdTypeEnum {
	BIZ_RULE_ID,// 业务规则id
	BIZ_RULE_NUMBER // 业务规则number
}
