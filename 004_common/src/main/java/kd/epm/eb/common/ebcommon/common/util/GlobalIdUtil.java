/*
 * Hands single and batch generation of globally unique long and string IDs to the platform's DB
 * and DBServiceHelper utilities.
 */
package kd.epm.eb.common.ebcommon.common.util;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;

public class GlobalIdUtil {
	
	public static long[] genGlobalLongIds(int count) {

		return DB.genGlobalLongIds(count);
	}

	public static long genGlobalLongId() {

		return DBServiceHelper.genGlobalLongId();
	}

	public static String genStringId() {

		return DBServiceHelper.genStringId();
	}
	
	public static String[] genStringIds(int count) {

		return DBServiceHelper.genStringIds(count);
	}

}
