/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.ais.core.db;

public class PermissionEntityManager {

    public static Object get() {
        return null;
    }
}
