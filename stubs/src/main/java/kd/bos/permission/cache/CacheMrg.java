/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.permission.cache;

public class CacheMrg {

    public static void clearCache(Object hasPermDimObjs) {
    }

    public static Object getHasPermDimObjs() {
        return null;
    }
}
