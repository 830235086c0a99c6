/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

public class SerializationUtils {

    public static Object fromJsonString(Object paramJson, Object value) {
        return null;
    }

    public static Object getObjectMapper2() {
        return null;
    }

    public static String toJsonString(Object toCacheLogIds) {
        return null;
    }

    public static String serializeToBase64(Object value) {
        return null;
    }

    public static Object deSerializeFromBase64(Object value) {
        return null;
    }

    public static List<Map<String, String>> fromJsonStringToList(String entityrang, Class clazz) {
        return null;
    }
}
