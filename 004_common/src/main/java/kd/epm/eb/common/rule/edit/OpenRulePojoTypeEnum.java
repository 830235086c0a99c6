package kd.epm.eb.common.rule.edit;

/**
 * 机制管理打开类型
 */
public enum OpenRulePojoTypeEnum {
	/** 普通*/
	NORMAL,
	/** 新建*/
	NEW,
	/** 编辑*/
	EDIT,
	/** 按机制编号*/
	BY_NUMBER,
	/** 复制*/
	COPY,
	/** 预览*/
	PREVIEW,
	/** 批量编辑*/
	RULE_BATCH,
	/** 只读*/
	READ_ONLY;
}
