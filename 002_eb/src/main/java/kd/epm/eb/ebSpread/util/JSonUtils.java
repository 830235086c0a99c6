/*
 * Builds one JSON property fragment: the name in double quotes, a colon, and the value serialised
 * by fastjson.
 */
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSON;

public class JSonUtils {
	/**
	 * 屬性值特殊符號構造成Json字符串屬性(包含前後雙引號)
	 */
	public static String toJSON(String fName, Object value) {

		StringBuilder json = new StringBuilder();
		// toJSON("a", 1) gives "a":1 and toJSON("s", "x") gives "s":"x"; the name itself is
		// written as given.
		json.append('"').append(fName).append("\":");
		json.append(JSON.toJSONString(value));

		return json.toString();
	}
}
