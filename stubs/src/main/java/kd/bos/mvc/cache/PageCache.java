/** Stand-in for the host platform's class of this name: the page cache of one open form, strings by key, in memory. */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values;

    public PageCache() {
        this(null);
    }

    /** The cache of that page: an open page's own cache (as the host's cache is shared by page id), else a new one. */
    public PageCache(String pageid) {
        this.pageId = pageid;
        kd.bos.mvc.form.FormView open = kd.bos.mvc.form.FormView.ofPage(pageid);
        this.values = open != null && open.getPageCache() instanceof PageCache ? ((PageCache) open.getPageCache()).values : new LinkedHashMap<>();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(String key, Object value) {
        put(key, value == null ? null : String.valueOf(value));
    }

    @Override
    public void put(Map cache) {
        if (cache != null) {
            for (Object e : cache.entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List list) {
        if (list != null) {
            for (Object key : list) {
                values.remove(String.valueOf(key));
            }
        }
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String cacheKey, String cacheStr) {
        put(cacheKey, cacheStr);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public Object getPageId() {
        return pageId;
    }
}
