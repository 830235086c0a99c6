/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.util;

public class ReflectionUtils {

    public static void makeAccessible(Object field) {
    }
}
