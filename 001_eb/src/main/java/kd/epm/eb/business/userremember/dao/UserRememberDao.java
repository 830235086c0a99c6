/*
 * Keeps remembered key/value pairs in the "epm_userremember" entity, with each pair filed under a
 * key group. Reads, inserts and updates put "defaultKeyGroup" in place of a null or empty group.
 * Inserts stamp creator and updater, and updates stamp the updater, with the request's user and
 * the server time. Delete builds its filter only from the key and group that are non-empty, and it
 * does not put in the default group.
 */
package kd.epm.eb.business.userremember.dao;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang.StringUtils;

public class UserRememberDao {

    /**
     * One eagerly built instance; it holds no per-call state, so callers can share it.
     */
    private static final UserRememberDao INSTANCE = new UserRememberDao();

    public static UserRememberDao getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Stored as the group whenever the caller's keyGroup is null or "", so a save and a later read
     * that both pass an empty group reach the same row.
     */
    private static final String defaultKeyGroup = "defaultKeyGroup";

    /**
     * Returns every row that matches the key and the resolved group, and duplicates are not
     * merged; the service uses only index 0.
     */
    public DynamicObject[] getUserRememberDynamicObj(String key, String keyGroup) {
        QFilter filter = new QFilter("key", "=", key);
        filter.and("keygroup", "=", StringUtils.isEmpty(keyGroup) ? defaultKeyGroup : keyGroup);
        return BusinessDataServiceHelper
                .load("epm_userremember", "id, keygroup, key, value, createdate, createuser, updatedate, updateuser", filter.toArray());
    }

    public void insertUserRemember(String key, Object value, String keyGroup) {
        UserRememberEntity userRememberEntity = new UserRememberEntity();

        userRememberEntity.setCreateUser(getUserId());
        userRememberEntity.setCreateDate(getCurrentSysTime());
        userRememberEntity.setUpdateDate(getCurrentSysTime());
        userRememberEntity.setUpdateUser(getUserId());

        userRememberEntity.setKey(key);
        // value.toString() throws on a null value, and the service rejects null before it gets
        // here.
        userRememberEntity.setValue(value.toString());
        userRememberEntity.setKeyGroup(StringUtils.isEmpty(keyGroup) ? defaultKeyGroup : keyGroup);

        SaveServiceHelper.save(new DynamicObject[] {userRememberEntity.convertToDynamicObject()});
    }

    public void updateUserRemember(DynamicObject dynamicObject, String key, Object value, String keyGroup) {
        dynamicObject.set("key", key);
        // Unlike insert, the value object is set as it is, without toString().
        dynamicObject.set("value", value);
        dynamicObject.set("keygroup", StringUtils.isEmpty(keyGroup) ? defaultKeyGroup : keyGroup);
        dynamicObject.set("updatedate", getCurrentSysTime());
        dynamicObject.set("updateuser", getUserId());
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * With key "k" and group "g", only that pair is deleted. With key "k" alone, "k" goes in every
     * group. With group "g" alone, the whole group goes. With both empty, nothing is deleted.
     */
    public void deleteUserRemember(String key, String keyGroup) {
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(keyGroup)) {
            qFilter = new QFilter("key", "=", key).and(new QFilter("keygroup", "=", keyGroup));
        } else if (StringUtils.isNotEmpty(key)) {
            qFilter = new QFilter("key", "=", key);
        } else if (StringUtils.isNotEmpty(keyGroup)) {
            qFilter = new QFilter("keygroup", "=", keyGroup);
        }

        if (qFilter != null) {
            DeleteServiceHelper.delete("epm_userremember", new QFilter[] {qFilter});
        }
    }

    /**
     * Time comes from the platform's time service rather than the local JVM clock.
     */
    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }

    private Long getUserId() {
        return IDUtils.toLong(RequestContext.get().getUserId());
    }
}
