package kd.epm.eb.ebSpread.model.dao;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair. Equality and hash use the two values' own equals and hashCode, so arrays
 * compare by identity.
 */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K k;
    public final V v;

    private Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public static <K, V> Tuple<K, V> newOne(K k, V v) {
        return new Tuple<>(k, v);
    }

    @Override
    public int hashCode() {
        return Objects.hash(k, v);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(k, other.k) && Objects.equals(v, other.v);
    }

    @Override
    public String toString() {
        return "(" + k + ", " + v + ")";
    }
}
