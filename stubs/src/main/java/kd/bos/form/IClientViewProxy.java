/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public interface IClientViewProxy {

    default void addAction(String value, String url) {
    }

    default void preInvokeControlMethod(String value, String value2, Object[] values) {
    }

    default void invokeControlMethod(String key, String value, Object[] values) {
    }

    default Object getViewState(String key) {
        return null;
    }

    default void addAction(String value, Object paras) {
    }

    default void invokeControlMethod(String value, String value2, Object col) {
    }

    default void setFieldProperty(Object key, String value, int value2) {
    }

    default void preInvokeControlMethod(String entityNumber, String value, Object value2) {
    }
}
