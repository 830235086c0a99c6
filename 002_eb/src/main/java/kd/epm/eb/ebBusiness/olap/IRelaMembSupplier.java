/*
 * Serializable function that resolves a key to its related member.
 */
package kd.epm.eb.ebBusiness.olap;

import java.io.Serializable;

/**
 * 当配置了维度key-value的特殊映射时，
 * 根据维度key获得维度成员的关系成员
 */

@FunctionalInterface
public interface IRelaMembSupplier<R, T> extends Serializable {
	R access(T key);
}
