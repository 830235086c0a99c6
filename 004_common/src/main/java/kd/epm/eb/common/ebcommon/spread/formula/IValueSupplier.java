/*
 * Generic key-to-value lookup with a separate check for whether a key is present.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

public interface IValueSupplier<K,V> {

	V get(K key);
	
	boolean containsKey(K key);
}
