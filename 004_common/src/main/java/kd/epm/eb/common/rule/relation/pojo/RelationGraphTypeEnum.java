package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphTypeEnum {
	/**
	 * Names how the graph is built: by member rule, by system number rule, or by background
	 * colour.
	 */
	RULE_MEMBER,// 按成员规则
	RULE_NUMBER,// 按系统编码规则
	BACKGROUND_COLOR // 背景颜色
}
