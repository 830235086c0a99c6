/*
 * Collects the ids of the user groups a user belongs to, read from bos_usergroupstaff rows, and
 * memoizes the set in ThreadCache for the rest of the thread.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserDistributeSpreadLogic {
    Set<Long> queryAllGroupByUserId(long userId){
        // The thread cache key includes userId, so within one thread each user's
        // groups are cached separately.
        if(ThreadCache.exists("usergroup" + userId)) {
            return (Set<Long>) ThreadCache.get("usergroup" + userId);
        }
    	Set<Long> usergroupIdList = new HashSet<>();
    	QFilter userFilter = new QFilter("user","=", userId);
    	// Only the usergroup.id field is loaded, for rows whose user equals userId.
    	Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff","usergroup.id",new QFilter[] {userFilter});
        map.values().forEach(e->{
            usergroupIdList.add(e.getLong("usergroup.id"));
        });
        // The same set instance is both cached and returned, so a caller that changes it also
        // changes what later calls in this thread get.
        ThreadCache.put("usergroup" + userId, usergroupIdList);
        return usergroupIdList;
    }


}
