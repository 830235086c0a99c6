/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {

    /** The account of the current request. */
    public static Object getAcctId() {
        return kd.bos.context.RequestContext.get().getAccountId();
    }
}
