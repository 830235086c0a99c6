/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

public interface IClientViewProxy {

    default void addAction(String value, String url) {
    }

    default void preInvokeControlMethod(String value, String value2, Object[] values) {
    }

    default void invokeControlMethod(String key, String value, Object[] values) {
    }
}
