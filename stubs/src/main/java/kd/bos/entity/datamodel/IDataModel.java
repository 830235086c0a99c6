/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    default Object getValue(String key, int value) {
        return null;
    }

    default void deleteEntryData(String entryKey) {
    }

    default DynamicObject getEntryRowEntity(String entryKey, int value) {
        return null;
    }

    default int getEntryRowCount(String key) {
        return 0;
    }

    default DynamicObjectCollection getEntryEntity(String key) {
        return null;
    }

    default void beginInit() {
    }

    default int[] batchCreateNewEntryRow(String entryKey, int value) {
        return null;
    }

    default void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
    }

    default void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
    }

    default int[] batchInsertEntryRow(kd.bos.entity.property.EntryProp entryProp, int insertRow, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        return new int[0];
    }

    default int[] batchInsertEntryRow(String entryKey, int rowIndex, int value) {
        return null;
    }

    default void endInit() {
    }

    default void setValue(String key, Object value) {
    }

    default Object getValue(String key) {
        return null;
    }

    default DynamicObject getDataEntity() {
        return null;
    }

    default IDataEntityProperty getProperty(String controlkey) {
        return null;
    }

    default int getEntryCurrentRowIndex(String entryKey) {
        return 0;
    }

    default DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    default MainEntityType getDataEntityType() {
        return null;
    }

    default void setDataChanged(boolean dataChanged) {
    }

    default boolean getDataChanged() {
        return false;
    }

    /** The referenced objects of the given type by primary key. */
    default java.util.Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        java.util.Map<Object, DynamicObject> objs = new java.util.LinkedHashMap<>();
        if (type != null && pks != null) {
            for (DynamicObject obj : kd.bos.servicehelper.BusinessDataServiceHelper.load(pks, type)) {
                objs.put(obj.getPkValue(), obj);
            }
        }
        return objs;
    }

    /** The referenced object of the given type by primary key; null when there is none. */
    default DynamicObject loadReferenceData(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object pk) {
        java.util.Map<Object, DynamicObject> objs = loadReferenceDataBatch(type, pk == null ? null : new Object[]{pk});
        return objs.isEmpty() ? null : objs.values().iterator().next();
    }

    default void setValue(String key, Object value, int row) {
    }

    /** Sets a field of a sub entry row: row of the sub entry under the given parent entry row. */
    default void setValue(String key, Object value, int row, int parentRow) {
    }

    default int createNewEntryRow(String value) {
        return 0;
    }

    default boolean isInitialized() {
        return false;
    }

    default void deleteEntryRow(String entryentity, int value) {
    }

    default int insertEntryRow(String entryentity, int insertIndex) {
        return 0;
    }

    default void copyEntryRow(String entryKey, int[] selectRows, boolean value) {
    }

    default void updateCache() {
    }

    default void deleteEntryRows(String value, int[] values) {
    }

    default void updateEntryCache(DynamicObjectCollection rows) {
    }

    default Object createNewData() {
        return null;
    }

    /** The rows after the given row of a tree entry (none here). */
    default int[] getEntryNextRows(String entryKey, int row, boolean includeChildren) {
        return new int[0];
    }

    default void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    default void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    /** Adds a row to an entry holding the given object's values; gives its index. */
    default int createNewEntryRow(String entryKey, DynamicObject row) {
        int index = createNewEntryRow(entryKey);
        copyInto(getEntryRowEntity(entryKey, index), row);
        return index;
    }

    /** Inserts a row at the index holding the given object's values; gives its index. */
    default int createNewEntryRow(String entryKey, int rowIndex, DynamicObject row) {
        int index = insertEntryRow(entryKey, rowIndex);
        copyInto(getEntryRowEntity(entryKey, index), row);
        return index;
    }

    private static void copyInto(DynamicObject target, DynamicObject source) {
        if (target != null && source != null) {
            for (String k : source.keySet()) {
                target.set(k, source.get(k));
            }
        }
    }
}
