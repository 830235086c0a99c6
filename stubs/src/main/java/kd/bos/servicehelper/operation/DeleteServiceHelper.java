/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {

    public static int delete(Object value, Object value2) {
        return 0;
    }
}
