package kd.epm.eb.common.utils.base;

import org.apache.commons.lang3.StringUtils;

/**
 * 枚举工具类
 */
public class EnumUtils {

	/**
	 * 枚举转换
	 * @param clazz 枚举类型
	 * @param indexInteger 索引序号 基于0
	 * @param <E> 按应用类型选择正确的枚举
	 * @return 枚举
	 */
	public static <E extends Enum<E>> E getEnum(Class<E> clazz, Integer indexInteger) {
		// Looks up a constant by zero-based declaration order; null, negative or out-of-range
		// indexes give null.
		if (indexInteger == null || indexInteger < 0) {
			return null;
		}
		E[] enumObjectArray = clazz.getEnumConstants();
		// For example, with 3 constants indexes 0 to 2 resolve and 3 gives null.
		if ((enumObjectArray == null) || (indexInteger + 1 > enumObjectArray.length)) {
			return null;
		}
		return enumObjectArray[indexInteger];
	}

	/**
	 * 枚举转换
	 * @param clazz 枚举类型
	 * @param indexLong 索引序号 基于0
	 * @param <E> 按应用类型选择正确的枚举
	 * @return 枚举
	 */
	public static <E extends Enum<E>> E getEnum(Class<E> clazz, Long indexLong) {
		if (indexLong == null) {
			return null;
		}
		// Narrowed with intValue, so a long beyond the int range wraps before the range check.
		return getEnum(clazz, indexLong.intValue());
	}

	/**
	 * 枚举转换
	 * @param clazz 枚举类型
	 * @param nameString 枚举名称
	 * @param <E> 按应用类型选择正确的枚举
	 * @return 枚举
	 */
	public static <E extends Enum<E>> E getEnum(Class<E> clazz, String nameString) {
		// Matches the exact, case-sensitive constant name; a blank name gives null.
		if (StringUtils.isBlank(nameString)) {
			return null;
		}
		E[] enumObjectArray = clazz.getEnumConstants();
		if (enumObjectArray == null) {
			return null;
		}
		for (E e : enumObjectArray) {
			if (nameString.equals(e.name())) {
				return e;
			}
		}
		return null;
	}


	/**
	 * 判断枚举是否与数组中任一枚举相同
	 */
	@SafeVarargs
	public static <E extends Enum<E>> boolean equalsAny(Enum<E> itemEnum, Enum<E>... enumArray) {
		if (itemEnum == null || enumArray == null || enumArray.length == 0) {
			return false;
		}
		for (Enum<E> currentItemEnum : enumArray) {
			// Compared by reference, since each enum constant is a single instance.
			if (itemEnum == currentItemEnum) {
				return true;
			}
		}
		return false;
	}
}
