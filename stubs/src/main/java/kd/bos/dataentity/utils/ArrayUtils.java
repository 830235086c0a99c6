/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ArrayUtils {

    public static boolean isEmpty(DynamicObject[] arr) {
        return arr == null || arr.length == 0;
    }

    public static int[] toPrimitive(Integer[] values) {
        return org.apache.commons.lang3.ArrayUtils.toPrimitive(values);
    }
}
