/** Stand-in for the host platform's class of this name: a data entity of an operation, with its index. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private DynamicObject dataEntity;
    private int dataEntityIndex;
    private int rowIndex;

    public ExtendedDataEntity() {
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public String getBillNo() {
        return dataEntity == null || !dataEntity.containsProperty("billno") ? null : dataEntity.getString("billno");
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getValue(String key) {
        return dataEntity == null ? null : dataEntity.get(key);
    }
}
