/*
 * Keeps the named values in a LinkedHashMap, so toString lists them in the order each key was
 * first set.
 */
package kd.epm.eb.olap.impl.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

/**
 * Map-backed {@link IKDProperties}; keys keep the order they were first set in.
 */
public class KDProperties implements IKDProperties {

    private static final long serialVersionUID = 4660938263318843907L;

    private final Map<String, IKDValue> values = new LinkedHashMap<>(8);

    @Override
    public void setPropertyValue(String key, IKDValue value) {
        // A null key is ignored and not stored.
        if (key == null) {
            return;
        }
        values.put(key, value);
    }

    @Override
    public IKDValue getPropertyValue(String key) {
        return values.get(key);
    }

    @Override
    public boolean isTrue(String key) {
        IKDValue value = values.get(key);
        // A missing key, or a value that wraps null, counts as not true.
        if (value == null || value.getValue() == null) {
            return false;
        }
        // The value's own getBoolean decides the result, so for a KDValue the text "1" also counts
        // as true.
        return Boolean.TRUE.equals(value.getBoolean());
    }

    /**
     * A copy holding the same value objects.
     */
    public KDProperties copy() {
        KDProperties clone = new KDProperties();
        // This copy is shallow: both maps share the same value objects, so setDecimal on a shared
        // KDValue shows up in both.
        clone.values.putAll(values);
        return clone;
    }

    @Override
    public String toString() {
        return "KDProperties" + values;
    }
}
