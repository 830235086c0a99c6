/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.org;

import java.util.Map;

public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyByOrg(long depid) {
        return null;
    }

    public static Map<String, Object> getCompanyfromOrg(Long value) {
        return null;
    }
}
