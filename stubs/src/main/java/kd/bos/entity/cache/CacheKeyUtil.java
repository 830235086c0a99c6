/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

public class CacheKeyUtil {

    /** The current account (data center) id, which the callers key their caches by. */
    public static String getAcctId() {
        return kd.bos.context.RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return 0;
    }
}
