/*
 * Looks up a user's name by id through the cached user loader and takes the first record returned.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    public static String getUsernameByUserid(Object userid){
        QFilter filter = new QFilter("id", QCP.equals,userid);
        // An empty result makes next() throw NoSuchElementException, so the id must exist.
        DynamicObject data = BusinessDataServiceHelper.loadFromCache("bos_user", "name", new QFilter[]{filter}).values().iterator().next();
        return data.getString("name");
    }
}
