package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A key and a value that can both be changed after the pair is made.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public class Pair<K, V> implements Map.Entry<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
