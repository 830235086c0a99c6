/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String key, Long orgid) {
        return null;
    }
}
