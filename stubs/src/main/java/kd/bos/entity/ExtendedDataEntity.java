/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    public ExtendedDataEntity() {
    }

    public ExtendedDataEntity(DynamicObject dynamicObject, int i, int value) {
    }

    public String getBillNo() {
        return null;
    }

    public DynamicObject getDataEntity() {
        return null;
    }

    public Object getBillPkId() {
        return null;
    }

    public int getDataEntityIndex() {
        return 0;
    }

    public Object getValue(String key) {
        return null;
    }
}
