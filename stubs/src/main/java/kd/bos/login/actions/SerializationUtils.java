/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.login.actions;

import java.util.Collection;

public class SerializationUtils {

    public static String serializeToBase64(Collection refVarInfo) {
        return null;
    }

    public static String toJsonString(Object dimension) {
        return null;
    }

    public static Object deSerializeFromBase64(String varKeyStr) {
        return null;
    }

    public static Object fromJsonString(String varValues, Class clazz) {
        return null;
    }

    public static String serializeToBase64(Object value) {
        return null;
    }
}
