/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

public class CacheKeyUtil {

    public static String getAcctId() {
        return null;
    }

    public static int getPageCacheKeyTimeout() {
        return 0;
    }
}
