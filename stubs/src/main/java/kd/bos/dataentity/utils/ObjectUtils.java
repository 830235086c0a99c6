/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectUtils {

    public static boolean isEmpty(DynamicObject dim) {
        return dim == null;
    }

    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
