/*
 * A LinkedHashMap in access order that evicts its least recently used entry once size exceeds
 * cacheSize.
 */
package kd.epm.eb.common.ebComputing;

import java.util.LinkedHashMap;
import java.util.Map;

public class BindingsCache<K, V> extends LinkedHashMap<K, V> {
    private final int cacheSize;

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > cacheSize;
    }

    public BindingsCache(int cacheSize) {
        // True selects access order, so reads also refresh an entry.
        super(cacheSize / 4, 0.75f, true);
        this.cacheSize = cacheSize;
    }
}
