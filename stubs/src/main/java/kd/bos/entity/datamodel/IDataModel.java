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

    default void getDataEntity(boolean value) {
    }

    default MainEntityType getDataEntityType() {
        return null;
    }

    default void setDataChanged(boolean dataChanged) {
    }

    default void setValue(String key, Object value, int row) {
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
}
