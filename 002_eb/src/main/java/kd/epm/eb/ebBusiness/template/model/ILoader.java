/*
 * Builds results from loaded rows, with a supplier that provides each result's parent.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.function.Supplier;

public interface ILoader<T,R,S> {
  R loadDynaObject(T rows,Supplier<S> supplier);
}
