/*
 * Runs one batch lookup for a key and its set of values.
 */
package kd.epm.eb.budget.formplugin.batch;

import java.util.Set;

public interface IQuery<K, V, R> {
    R query(K k, Set<V> vs);
}
