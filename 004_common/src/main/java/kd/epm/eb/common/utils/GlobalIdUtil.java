package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * id生成策略
 */
public class GlobalIdUtil {

	/**
	 * 生成新id
	 * @param count
	 * @return
	 */
	public static long[] genGlobalLongIds(int count) {
		return DB.genGlobalLongIds(count);
	}

	/**
	 * 生成新id
	 * @return
	 */
	public static long genGlobalLongId() {
		return DBServiceHelper.genGlobalLongId();
	}

	/**
	 * 生成新id
	 * db返回字符类型
	 * @return
	 */
	public static String genStringId() {
		return DBServiceHelper.genStringId();
	}

	/**
	 * 生成新id集合
	 * db返回字符类型
	 * @param count
	 * @return
	 */
	public static String[] genStringIds(int count) {
		return DBServiceHelper.genStringIds(count);
	}
}
