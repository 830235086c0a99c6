/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public interface IClientViewProxy {

    default void addAction(String actionName, String url) {
    }

    default void preInvokeControlMethod(String key, String methodName, Object[] args) {
    }

    default void invokeControlMethod(String key, String methodName, Object[] args) {
    }

    default Object getViewState(String key) {
        return null;
    }

    default void addAction(String actionName, Object paras) {
    }

    default void invokeControlMethod(String key, String methodName, Object col) {
    }

    default void setFieldProperty(Object key, String property, int value) {
    }

    default void preInvokeControlMethod(String entityNumber, String methodName, Object args) {
    }
}
