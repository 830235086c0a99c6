package kd.epm.eb.formplugin.excel.submit;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.property.EntryProp;

public class ExcelSubMitIDataModelAbstract {

    public MainEntityType getDataEntityType() {
        // GAP: body to write
        return null;
    }

    public IDataEntityProperty getProperty(String name) {
        // GAP: body to write
        return null;
    }

    public Object createNewData() {
        // GAP: body to write
        return null;
    }

    public DynamicObject loadReferenceData(DynamicObjectType dynamicObjectType, Object pkValue) {
        // GAP: body to write
        return null;
    }

    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dynamicObjectType, Object[] pkValues) {
        // GAP: body to write
        return null;
    }

    public void setDataChanged(boolean dataChanged) {
        // GAP: body to write
    }

    public boolean getDataChanged() {
        // GAP: body to write
        return false;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        // GAP: body to write
        return null;
    }

    public DynamicObject getDataEntity() {
        // GAP: body to write
        return null;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        // GAP: body to write
        return null;
    }

    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        // GAP: body to write
        return null;
    }

    public int insertEntryRow(String entryKey, int rowIndex) {
        // GAP: body to write
        return 0;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int rows) {
        // GAP: body to write
        return null;
    }

    public int[] batchInsertEntryRow(EntryProp entryProp, int rowIndex, DynamicObjectCollection rowEntities) {
        // GAP: body to write
        return null;
    }

    public int[] batchInsertEntryRow(String entryKey, int rowIndex, int rows) {
        // GAP: body to write
        return null;
    }

    public int createNewEntryRow(String entryKey) {
        // GAP: body to write
        return 0;
    }

    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        // GAP: body to write
        return 0;
    }

    public int createNewEntryRow(String entryKey, int index, DynamicObject rowData) {
        // GAP: body to write
        return 0;
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        // GAP: body to write
    }

    public void deleteEntryRows(String entryKey, int[] rowIndices) {
        // GAP: body to write
    }

    public void deleteEntryData(String entryKey) {
        // GAP: body to write
    }

    public int getEntryRowCount(String entryKey) {
        // GAP: body to write
        return 0;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        // GAP: body to write
        return 0;
    }

    public void copyEntryRow(String entryKey, int[] rowIndices, boolean autoAppend) {
        // GAP: body to write
    }

    public int moveEntryRowUp(String entryKey, int rowIndex) {
        // GAP: body to write
        return 0;
    }

    public int moveEntryRowDown(String entryKey, int rowIndex) {
        // GAP: body to write
        return 0;
    }

    public void moveEntryRowsUp(String entryKey, int[] rowIndices) {
        // GAP: body to write
    }

    public void moveEntryRowsDown(String entryKey, int[] rowIndices) {
        // GAP: body to write
    }

    public void setEntryRowTop(String entryKey, int[] rowIndices) {
        // GAP: body to write
    }

    public void setEntryRowBottom(String entryKey, int[] rowIndices) {
        // GAP: body to write
    }

    public int[] getEntryNextRows(String entryKey, int rowIndex, boolean includeSelf) {
        // GAP: body to write
        return null;
    }

    public Object getValue(String name) {
        // GAP: body to write
        return null;
    }

    public Object getValue(String name, int rowIndex) {
        // GAP: body to write
        return null;
    }

    public void setValue(String name, Object value) {
        // GAP: body to write
    }

    public void setValue(String name, Object value, int rowIndex) {
        // GAP: body to write
    }

    public void setValue(String entryKey, Object value, int index, int offset) {
        // GAP: body to write
    }

    public void updateCache() {
        // GAP: body to write
    }

    public void updateEntryCache(DynamicObjectCollection entryEntities) {
        // GAP: body to write
    }

    public void addDataModelChangeListener(IDataModelChangeListener iDataModelChangeListener) {
        // GAP: body to write
    }

    public void beginInit() {
        // GAP: body to write
    }

    public void endInit() {
        // GAP: body to write
    }
}
