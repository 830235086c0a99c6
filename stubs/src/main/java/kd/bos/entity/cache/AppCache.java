/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

public class AppCache {

    public static IAppCache get(String key) {
        return null;
    }
}
