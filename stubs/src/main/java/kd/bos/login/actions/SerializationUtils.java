/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.login.actions;

import java.util.Collection;

public class SerializationUtils {

    public static String serializeToBase64(Collection refVarInfo) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(refVarInfo);
    }

    public static String toJsonString(Object dimension) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(dimension);
    }

    public static Object deSerializeFromBase64(String varKeyStr) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(varKeyStr);
    }

    public static Object fromJsonString(String varValues, Class clazz) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(varValues, clazz);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }
}
