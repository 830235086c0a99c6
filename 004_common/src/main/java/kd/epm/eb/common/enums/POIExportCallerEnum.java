package kd.epm.eb.common.enums;

/**
 * 导出excel调用方
 */
public enum POIExportCallerEnum {
	/**
	 * No code is attached; callers tell constants apart by identity or name().
	 */
	REPORT,	//预算账表
	RPA;		//机器人
}
