/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.ais.core.db;

import java.util.Set;

public class PortalFunctionCache {

    public static Set<String> getCanShowAppPkidOfDBCenter() {
        return null;
    }
}
