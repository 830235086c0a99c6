/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a business service by cloud, app, service name and method. The budgeting app's own services
 * ("epm", "eb") are found through its ServiceFactory (looked up by name at run time); of other apps only the
 * integration cloud's data copy has its stand-in here, calls to others give a plain answer (otherApp).
 */
public class DispatchServiceHelper {

    private static final String EB_SERVICE_FACTORY = "kd.epm.eb.servicehelper.ServiceFactory";

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"epm".equals(cloudId) || !"eb".equals(appId)) {
            return (T) otherApp(appId, serviceName, methodName, params == null ? new Object[]{null} : params);
        }
        Object service;
        try {
            Class<?> factory = Class.forName(EB_SERVICE_FACTORY);
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (service == null) {
            throw new IllegalArgumentException("no service " + serviceName);
        }
        Object[] args = params == null ? new Object[]{null} : params;
        Method method = find(service.getClass(), methodName, args);
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments on service " + serviceName);
        }
        try {
            method.setAccessible(true);
            return (T) method.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A service of another application, not installed here: its plain answer of the shape its callers read (none for
     * those whose answer is not read). The integration cloud's data copy (ISCDataCopyService) is its stand-in. */
    private static Object otherApp(String appId, String serviceName, String methodName, Object[] params) {
        if ("iscb".equals(appId) && "ISCDataCopyService".equals(serviceName)) {
            Object service = new ISCDataCopyService();
            Method method = find(ISCDataCopyService.class, methodName, params);
            if (method == null) {
                throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
            }
            try {
                return method.invoke(service, params);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] pt = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < pt.length && ok; i++) {
                ok = args[i] == null ? !pt[i].isPrimitive() : wrap(pt[i]).isInstance(args[i]);
            }
            if (ok) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == double.class) {
            return Double.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == short.class) {
            return Short.class;
        } else if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new IllegalStateException(t);
    }

    /** Platform (BOS) services are not installed here. */
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return null;
    }
}
