/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.cache;

public class PageCache {

    public PageCache() {
    }

    public PageCache(String pageid) {
    }

    public String get(String key) {
        return null;
    }

    public void put(String key, String value) {
    }
}
