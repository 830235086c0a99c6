/*
 * Turns one data item into an array of values.
 */
package kd.epm.eb.budget.formplugin.batch;

@FunctionalInterface
public interface IValuesWrapper<T> {

    Object[] wrapped(T data);
}
