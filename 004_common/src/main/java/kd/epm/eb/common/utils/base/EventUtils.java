package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.EventPojo;

public class EventUtils {
	
	public static final String onmouseover = "onmouseover";
	
	public static final String onmouseout = "onmouseout";
	
	public static final String oncontextmenu = "oncontextmenu";
	
	public static final String onclick = "onclick";
	
	public static final String eval = "eval";
	
	// 方法代理
	public static final String windowFrontMethodProxy = "windowFrontMethodProxy";
	
	/**
	 * Builds a call like name("…") with the argument HTML-escaped as &quot;, so it can sit inside
	 * a double-quoted attribute; the payload is the Base64 of the event's JSON without nulls.
	 */
	public static String getEventFunctionString(EventPojo eventPojo) {
		return eventPojo.getMethodNameString()
			+
			"(&quot;"
			+
			StrUtils.getBase64EncodeString(JsonUtils.getWithoutNullJsonString(eventPojo))
			+
			"&quot;)";
	}
	
	public static String getEventEvalString(EventPojo eventPojo) {
		return StrUtils.getBase64EncodeString(JsonUtils.getWithoutNullJsonString(eventPojo));
	}
}
