/*
 * Turns a dynamic object into a JSON map of property names to values, and builds a loosely typed
 * object back from such a map. decoded(String) parses the JSON and hands the map to decoded(Map).
 * That method creates a fresh "PlainObject" type and registers one simple property for each entry
 * whose key and value are non-null, typed by the value's runtime class. The rebuilt object keeps
 * the names and values but not the original entity type.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ObjectSerializer {
	
	private static Log log = LogFactory.getLog(ObjectSerializer.class);
	
	/**
	 * 编码动态对象为字符串
	 * 
	 * @param object
	 * @return encoderStr
	 */
	public static String encoded(DynamicObject object){
		// A null object or one with no entity type yields null rather than an empty JSON map.
		if (object == null || object.getDataEntityType() == null) {
			return null;
		}
		Map<String, Object> valueMap = new HashMap<String, Object>();
		IDataEntityType dt = object.getDataEntityType();
		for (IDataEntityProperty prop : dt.getProperties()) {
			// Values are put into the map as they are, so how nested objects turn into JSON is
			// left to JSONUtils.
			valueMap.put(prop.getName(), object.get(prop));
		}
		return JSONUtils.toString(valueMap);
	}
	/**
	 * 将字符串解码成动态对象
	 * 用法：<br>
	 * Object result = (DynamicObject) ObjectSerializer.decoded(jsonStr);<br>
	 * 获取HashMap中的数据，需要将之还原成对象，执行<br>
	 * <pre>
	 *     object.get("good_name");
	 * </pre>
	 * @param encoderStr 为编码的动态对象字符串
	 * @return decoded object
	 */
	public static DynamicObject decoded(String encoderStr){
		if(StringUtils.isEmpty(encoderStr))
			return null; 
		DynamicObject object = null;
		Object obj = JSONUtils.parse(encoderStr, Map.class);
		// A parse result that is not a Map, such as a JSON array, leaves the result null.
		if(obj instanceof Map<?, ?>){
			@SuppressWarnings("unchecked")
			Map<String, Object> valueMap = (Map<String, Object>) obj;
			object = decoded(valueMap);
		}
		return object;
	}
 
	public static DynamicObject decoded(Map<String, Object> valueMap) {
		DynamicObject object = null;
		if(valueMap == null || valueMap.isEmpty()){
			return object;
		}

		// A new type is made on each call, so properties registered here never affect other
		// decoded objects.
		DynamicObjectType dt = new DynamicObjectType("PlainObject");
		object = new DynamicObject(dt);
		Map.Entry<String, Object> entry = null;
		String fieldName=null;
		Object fieldValue = null;
		Iterator<Map.Entry<String, Object>> iter = valueMap.entrySet().iterator();
		while(iter.hasNext()){
			entry = iter.next();
			fieldName = entry.getKey();
			fieldValue = entry.getValue();
			// Entries with a null key or value are skipped, so those fields are missing from the
			// result instead of being set to null.
			if(fieldName != null && fieldValue != null){
				// The property type comes from the value's runtime class; for example, a String
				// value gives a String property.
				DynamicSimpleProperty property = new DynamicSimpleProperty(
						fieldName, fieldValue.getClass(), null);
				dt.registerSimpleProperty(property);
				object.set(property, fieldValue);
			}
		}
		return object;
	}
}
