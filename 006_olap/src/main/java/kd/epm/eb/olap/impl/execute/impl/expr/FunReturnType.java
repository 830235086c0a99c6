/*
 * Lists the kinds of value a formula expression can yield, each with a multi-language display
 * name, and maps a metric data type string onto one of them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 函数返回值类型
 */

public enum FunReturnType {

	/**
	 * 元祖
	 */
	Tuple(new MultiLangEnumBridge("元祖", "", "")),

	/**
	 * 数值
	 */
	Numeric(new MultiLangEnumBridge("数值", "", "")),

	/**
	 * 布尔
	 */
	Boolean(new MultiLangEnumBridge("布尔", "", "")),

	/**
	 * 文本
	 */
	String(new MultiLangEnumBridge("文本", "", "")),

	/**
	 * 日期
	 */
	Date(new MultiLangEnumBridge("日期", "", "")),
	/**
	 * 成员集合
	 */
	MemberSet(new MultiLangEnumBridge("成员集合", "", "")),
	/**
	 * 成员
	 */
	Member(new MultiLangEnumBridge("成员", "", "")),
	/**
	 * 保留字 如：null
	 */
	Word(new MultiLangEnumBridge("保留字", "", "")),;

	/**
	 * 枚举名称
	 */
	private final MultiLangEnumBridge name;

	/**
	 * 私有构造函数
	 *
	 * @param name 名称
	 */
	private FunReturnType(MultiLangEnumBridge name) {
		this.name = name;
	}

	/**
	 * 获得枚举名称
	 *
	 * @return 枚举名称
	 */
	public String getName() {
		return name.getDescription();
	}

	/**
	 * String is tested before date; any data type that matches neither, including an unrecognised
	 * one, falls back to Numeric.
	 */
	public static FunReturnType getType(String datatype){
		if (MetricDataTypeEnum.isString(datatype)){
			return String;
		}else if (MetricDataTypeEnum.isDate(datatype)){
			return Date;
		}else {
			return Numeric;
		}
	}
}
