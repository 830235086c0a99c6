/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isNotNull(Object pageCacheId) {
        return pageCacheId != null && !pageCacheId.toString().trim().isEmpty();
    }
}
