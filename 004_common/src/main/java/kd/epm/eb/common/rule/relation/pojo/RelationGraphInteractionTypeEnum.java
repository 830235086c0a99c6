/*
 * Lists the interaction kinds on the relation graph: expanding, removing, hiding or deleting
 * nodes, jumping to rules or reports, clicking cells, choosing dimension combinations and
 * recalculation steps.
 */
package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphInteractionTypeEnum {
	NODE_PREVIOUS_EXPANDE,
	NODE_LATER_EXPANDE,
	NODE_REMOVE_CURRENT,
	NODE_HIDE_NO_RELATED_NODES,
	NODE_EXPAND_ALL_RELATED_NODES,
	NODE_DELETE_CURRENT_NODE,
	NODE_JUMP_TO_BIZ_RULE, //跳转到业务规则
	CLICK_CELL,

	DATA_TRACKING_JUMP_TO_REPORT_NUMBER,
	RULE_SELECT_DIMENSION_COMBINATION,

	//重算用
	MATCH_REPORT, //匹配
	RULE_EXEC_CLICK_CELL, //业务规则重算时所点击的单元格
}
