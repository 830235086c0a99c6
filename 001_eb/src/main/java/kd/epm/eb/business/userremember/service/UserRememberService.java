/*
 * Singleton front for UserRememberDao that turns save into an upsert: it looks up the key and
 * group, then updates the first match or inserts a new row. Save returns false for an empty key, a
 * null value or any exception, which it logs and does not rethrow. Read never returns null: it
 * returns a blank entity when nothing matches, so callers test the entity's value.
 */
package kd.epm.eb.business.userremember.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.userremember.dao.UserRememberDao;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;

import org.apache.commons.lang.StringUtils;

public class UserRememberService {

    private static final Log log = LogFactory.getLog(UserRememberService.class);

    /**
     * This instance field is set when INSTANCE is built, so it is ready before getInstance() can
     * hand out the object.
     */
    private UserRememberDao userRememberDao = UserRememberDao.getINSTANCE();

    private static final UserRememberService INSTANCE = new UserRememberService();

    public static UserRememberService getInstance() {
        return INSTANCE;
    }
    
    private UserRememberService(){
        
    }

    /**
     * 保存信息
     * 
     * @param key
     * @param value
     * @param keyGroup
     */
    public boolean saveRemember(String key, Object value, String keyGroup) {
        // A null value would break the DAO's value.toString() on insert, so it is rejected here.
        if (StringUtils.isEmpty(key) || value == null) {
            return false;
        }
        try {
            DynamicObject[] userRememberDynamicObj = userRememberDao.getUserRememberDynamicObj(key, keyGroup);
            if (userRememberDynamicObj == null || userRememberDynamicObj.length == 0) {
                userRememberDao.insertUserRemember(key, value, keyGroup);

            } else {
                // Only the first matching row is updated; any other row with the same key and
                // group stays as it is.
                userRememberDao.updateUserRemember(userRememberDynamicObj[0], key, value, keyGroup);
            }
            return true;
        } catch (Exception exception) {
            log.error(exception);
            return false;
        }
    }

    /**
     * No try/catch here, so a load failure reaches the caller, unlike saveRemember.
     */
    public UserRememberEntity getUserRemember(String key, String keyGroup) {
        UserRememberEntity userRememberEntity = new UserRememberEntity();
        DynamicObject[] userRememberDynamicObj = userRememberDao.getUserRememberDynamicObj(key, keyGroup);
        if (userRememberDynamicObj == null || userRememberDynamicObj.length == 0) {
            return userRememberEntity;

        } else {
            return userRememberEntity.convertDynamicToEntity(userRememberDynamicObj[0]);
        }
    }

    /**
     * Passes empty arguments through unchanged; with both empty the DAO deletes nothing.
     */
    public void deleteUserRemember(String key, String keyGroup) {
        userRememberDao.deleteUserRemember(key, keyGroup);
    }
}
