/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.runmode;

import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {

    public static QFilter[] getCloudIdBlacklistFilters(Object value, String fieldName) {
        return null;
    }
}
