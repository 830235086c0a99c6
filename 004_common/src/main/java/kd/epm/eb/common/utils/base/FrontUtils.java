/*
 * Lower-cases the first letter of a class's simple name, so EventPojo becomes eventPojo.
 */
package kd.epm.eb.common.utils.base;

public class FrontUtils {
	
	/** 获取前端参考名称 */
	public static <T> String getNameString(Class<T> clazz) {
		String nameString = clazz.getSimpleName();
		// An empty simple name, such as an anonymous class has, makes substring throw.
		return nameString.substring(0, 1).toLowerCase() + nameString.substring(1);
	}
}
