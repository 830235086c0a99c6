/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

import kd.epm.eb.common.ebcommon.common.msservice.param.ConvertParam;

public class JSONUtils {

    public static String toString(ConvertParam convertParam) {
        return null;
    }

    public static Object cast(String json, Class clazz) {
        return null;
    }

    public static String toString(Object value) {
        return null;
    }
}
