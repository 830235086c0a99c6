/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query;

public class QFilterUtil {

    public static Object[] getWithoutDuplicateInValues(Object value) {
        return null;
    }
}
