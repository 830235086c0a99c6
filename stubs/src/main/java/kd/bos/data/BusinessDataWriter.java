/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataWriter {

    public static void delete(DynamicObjectType dynamicObjectType, Object[] values) {
    }

    public static Object[] save(Object dataEntityType, Object[] values) {
        return null;
    }

    public static void delete(Object value, Object[] values) {
    }
}
