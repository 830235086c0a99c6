/*
 * Wraps a target object in a cglib subclass proxy that runs an optional before hook, then the
 * target's own method through reflection, then an optional after hook.
 */
package kd.epm.eb.common.ebcommon.common.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class Interceptor implements MethodInterceptor {

	private ITransationHandle transation;
	private Object target;

	public Interceptor(Object target, ITransationHandle transation) {
		this.target = target;
		this.transation = transation;
	}

	@Override
	public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy)
			throws Throwable {

		if (transation != null) {
			transation.beforeTransation(method, args);
		}

		Object rt;
		try {
			rt = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception rather than the reflection wrapper, and the
			// after hook is skipped when the call fails.
			throw e.getCause();
		}

		if (transation != null) {
			transation.afterTransation(method, args);
		}

		return rt;
	}

	@SuppressWarnings("unchecked")
	public <T> T createProxy() {
		Enhancer enhancer = new Enhancer();
		enhancer.setCallback(this);

		// Because the proxy subclasses the target's class, Enhancer.create() needs that class to
		// be non-final with a no-argument constructor.
		enhancer.setSuperclass(target.getClass());
		return (T) enhancer.create();
	}

}
