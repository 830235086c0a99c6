/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.Date;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DynamicObjectCollection {

    public DynamicObject() {
    }

    public DynamicObject(Object dynamicObjectType) {
    }

    public DynamicObject(DynamicObjectType dt) {
    }

    public void set(Object key, Object value) {
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return null;
    }

    public DynamicObject getDynamicObject(String key) {
        return null;
    }

    public String getString(String key) {
        return null;
    }

    public Long getLong(String key) {
        return null;
    }

    public IDataEntityType getDataEntityType() {
        return null;
    }

    public Object get(Object key) {
        return null;
    }

    public int getInt(String key) {
        return 0;
    }

    public Date getDate(String key) {
        return null;
    }

    public boolean containsProperty(String key) {
        return false;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public DynamicObjectType getDynamicObjectType() {
        return null;
    }

    public ILocaleString getLocaleString(String key) {
        return null;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getLastDirty() {
        return null;
    }

    public DataEntityState getDataEntityState() {
        return null;
    }

    public Object getBigDecimal(String field) {
        return null;
    }

    public Object getPkValue() {
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(Object p) {
        return null;
    }

    public String getString(Object i) {
        return null;
    }
}
