/*
 * Collects key/value pairs, then runs one query per distinct key with all of its values and hands
 * each result to a handler.
 */
package kd.epm.eb.budget.formplugin.batch;

import com.google.common.collect.HashMultimap;

public class BatchQueryHelper<K, V, R> {
    /**
     * key为要查询的条件key
     */
    private HashMultimap<K, V> queryItems = HashMultimap.create();


    public void addQueryItem(K k, V v) {
        queryItems.put(k, v);
    }

    /**
     * 按key分组查询，并将每组结果交给handle处理
     */
    public void doQuery(IQuery<K, V, R> query,
                        IResultHandle<R, K> handle) {
        // HashMultimap drops duplicate pairs and gives no key order. Items stay until reset.
        queryItems.keySet().forEach(k->{
            R r = query.query(k, queryItems.get(k));
            handle.handel(r, k);
        });
    }

    public void reset() {
        queryItems.clear();
    }
}
