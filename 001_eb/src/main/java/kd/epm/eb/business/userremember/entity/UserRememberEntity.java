/*
 * Holds one remembered value of epm_userremember in memory and converts it to and from the
 * platform's DynamicObject row. convertToDynamicObject writes the key group, key, value and the
 * create and update stamps into a freshly created row. convertDynamicToEntity reads them back from
 * a loaded row, taking the user fields as referenced objects and keeping only their ids. The id
 * can only come from a loaded row, because it has no setter.
 */
package kd.epm.eb.business.userremember.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One remembered user value (epm_userremember): a string value per key and key group, with who
 * created and last updated it and when.
 */
public class UserRememberEntity {

    /**
     * Entity key used both to create new rows and to name the stored type.
     */
    private static final String ENTITY = "epm_userremember";

    /**
     * Filled only by convertDynamicToEntity; convertToDynamicObject does not write it into the row
     * it builds.
     */
    private Long id;
    private String keyGroup;
    private String key;
    private String value;
    private Date createDate;
    private Long createUser;
    private Date updateDate;
    private Long updateUser;

    public Long getId() {
        return id;
    }

    public String getKeyGroup() {
        return keyGroup;
    }

    public void setKeyGroup(String keyGroup) {
        this.keyGroup = keyGroup;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Long createUser) {
        this.createUser = createUser;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(Long updateUser) {
        this.updateUser = updateUser;
    }

    /**
     * A new epm_userremember row holding this entity's values.
     */
    public DynamicObject convertToDynamicObject() {
        // The entity's id is not set on the new object, so the result carries only the fields set
        // below.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        object.set("keygroup", keyGroup);
        object.set("key", key);
        object.set("value", value);
        object.set("createdate", createDate);
        object.set("createuser", createUser);
        object.set("updatedate", updateDate);
        object.set("updateuser", updateUser);
        return object;
    }

    /**
     * Fills this entity from a loaded row and returns it; user fields are read by their ids.
     */
    public UserRememberEntity convertDynamicToEntity(DynamicObject dynamicObject) {
        // A null row leaves every field as it was and still returns this, so callers can chain the
        // call without a null check.
        if (dynamicObject == null) {
            return this;
        }
        this.id = dynamicObject.getLong("id");
        this.keyGroup = dynamicObject.getString("keygroup");
        this.key = dynamicObject.getString("key");
        this.value = dynamicObject.getString("value");
        this.createDate = dynamicObject.getDate("createdate");
        this.updateDate = dynamicObject.getDate("updatedate");
        // createuser and updateuser are reference fields, so the row holds user objects; an empty
        // reference yields a null id rather than failing.
        DynamicObject creator = dynamicObject.getDynamicObject("createuser");
        this.createUser = creator == null ? null : creator.getLong("id");
        DynamicObject updater = dynamicObject.getDynamicObject("updateuser");
        this.updateUser = updater == null ? null : updater.getLong("id");
        return this;
    }
}
