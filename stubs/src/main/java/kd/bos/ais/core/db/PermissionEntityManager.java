/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.ais.core.db;

public class PermissionEntityManager {

    private static final PermissionEntityManager INSTANCE = new PermissionEntityManager();

    public static PermissionEntityManager get() {
        return INSTANCE;
    }

    /** No licence is installed here: always false. */
    public boolean hasLicense(String appId, String formNumber) {
        return false;
    }
}
