/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {

    public static void makeAccessible(Object field) {
        if (field instanceof AccessibleObject) {
            ((AccessibleObject) field).setAccessible(true);
        }
    }
}
