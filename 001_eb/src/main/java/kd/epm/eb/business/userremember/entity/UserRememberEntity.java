package kd.epm.eb.business.userremember.entity;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class UserRememberEntity {

    public void setCreateUser(Long userId) {
        // GAP: body to write
    }

    public void setCreateDate(Date currentSysTime) {
        // GAP: body to write
    }

    public void setUpdateDate(Date currentSysTime) {
        // GAP: body to write
    }

    public void setUpdateUser(Long userId) {
        // GAP: body to write
    }

    public void setKey(String key) {
        // GAP: body to write
    }

    public void setValue(String value) {
        // GAP: body to write
    }

    public void setKeyGroup(Object keyGroup) {
        // GAP: body to write
    }

    public DynamicObject convertToDynamicObject() {
        // GAP: body to write
        return null;
    }

    public UserRememberEntity convertDynamicToEntity(DynamicObject dynamicObject) {
        // GAP: body to write
        return null;
    }

    public String getValue() {
        // GAP: body to write
        return null;
    }
}
