/*
 * Receives the result of one batch query together with its key.
 */
package kd.epm.eb.budget.formplugin.batch;

public interface IResultHandle<R, K> {

    void handel(R result, K k);
}
