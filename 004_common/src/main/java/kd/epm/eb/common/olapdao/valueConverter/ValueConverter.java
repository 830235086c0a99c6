/*
 * Contract for a step that takes a query result row and returns the converted row.
 */
package kd.epm.eb.common.olapdao.valueConverter;

public interface ValueConverter {
    Object[] convert(Object[] values);
}
