/*
 * Tests a list element together with its index in the list.
 */
package kd.epm.eb.common.utils.base.interfaces;

/**
 * 针对List的Predicate
 */
@FunctionalInterface
public interface ListPredicate<T> {
    boolean test(Integer index, T item);
}
