/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Broadcasts a call to a receiver (class and method by name) on every node of the application; here there is one
 * node, this one, so a broadcast that contains the sender calls the receiver's method here with the arguments. The
 * sender goes on whatever the receiver does (a receiver's failure is its node's, printed here).
 */
public class BroadcastService {

    public static void broadcastMessageContainSelf(String className, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> receiver = Class.forName(className);
            for (Method method : receiver.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    method.invoke(Modifier.isStatic(method.getModifiers()) ? null : receiver.getDeclaredConstructor().newInstance(), params);
                    return;
                }
            }
            System.err.println("broadcast: no method " + methodName + " with " + params.length + " arguments on " + className);
        } catch (InvocationTargetException e) {
            System.err.println("broadcast to " + className + "." + methodName + " failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            System.err.println("broadcast to " + className + "." + methodName + " failed: " + e);
        }
    }
}
