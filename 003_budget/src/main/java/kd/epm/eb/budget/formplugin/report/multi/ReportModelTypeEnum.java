package kd.epm.eb.budget.formplugin.report.multi;

/** 添加报表入参类型
 * @ TEMPLATE 模板点进来的
 * @ REPORT 报表点进来的
 * @ REALTEMPLATE 倒转模板
 */
public enum ReportModelTypeEnum {
	/**
	 * TEMPLATE opened from a template, REPORT opened from a report, REALTEMPLATE an inverted
	 * template.
	 */
	TEMPLATE,REPORT,REALTEMPLATE;
}
