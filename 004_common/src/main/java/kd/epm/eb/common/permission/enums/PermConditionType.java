/*
 * Names the kinds of change that set off permission configuration handling. getConditionType
 * matches an exact, case-sensitive constant name and returns null when nothing matches.
 */
package kd.epm.eb.common.permission.enums;

/**
 * Description 权限配置触发机制类型
 */
public enum PermConditionType {

	MODEL,
	USERCHAHNGE,
	UESRDEL,
	BIZCTRLRANGE,
	DIMENSION,
	REFLESH;

	public static PermConditionType getConditionType(String value) {
		for (PermConditionType conditionType : values()) {
			if (conditionType.name().equals(value)) {
				return conditionType;
			}
		}
		return null;
	}


}
