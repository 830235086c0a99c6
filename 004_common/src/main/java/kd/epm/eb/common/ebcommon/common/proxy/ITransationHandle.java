/*
 * Hooks that run around a proxied call and receive the invoked method and its arguments.
 */
package kd.epm.eb.common.ebcommon.common.proxy;

import java.lang.reflect.Method;

public interface ITransationHandle {

	void beforeTransation(Method mothod, Object[] args);

	void afterTransation(Method mothod, Object[] args);

}
