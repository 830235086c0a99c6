package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphShowBoxTypeEnum {
	/**
	 * These names are likely matched as text against the type string of a show box.
	 */
	CLICK,// 点击显示的关联值
	MOURCE,// 鼠标左键点击显示的关联值
	CONTEXTMENU // 右键显示详情
}
