/** Stand-in for the host platform's class of this name: the page cache of the permission pages. */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IPageCache;

public class PermPageCacheUtil {

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache == null ? null : pageCache.get(key);
    }

    public void put(String key, String value) {
        if (pageCache != null) {
            pageCache.put(key, value);
        }
    }
}
