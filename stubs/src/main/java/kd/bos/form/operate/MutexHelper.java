/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.operate;

public class MutexHelper {

    public static void release(String entityKey, String operationKey, String dimensionId) {
    }
}
