/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {

    public static Object getAcctId() {
        return null;
    }
}
