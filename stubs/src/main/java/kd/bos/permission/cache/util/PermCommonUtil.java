/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    public static String getCheckPermOrg(String entityKey) {
        return null;
    }
}
