/*
 * Abstract base for the data model used by the headless submit. It keeps no state and adds no
 * logic; it only redeclares these IDataModel members as abstract, so a concrete model must supply
 * them all. The members cover entity type and property lookup, reference data, the main data
 * entity and its change flag, entry rows, field values, cache updates, change listeners and an
 * init bracket.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.property.EntryProp;

/**
 * The members of {@link IDataModel} a model used outside a form (submit from Excel) has to answer itself;
 * subclasses decide every one of them.
 */
public abstract class ExcelSubMitIDataModelAbstract implements IDataModel {

    public abstract MainEntityType getDataEntityType();

    public abstract IDataEntityProperty getProperty(String name);

    public abstract Object createNewData();

    /**
     * Loads one reference object by a single primary key; the batch form below takes an array of
     * keys and returns its results as a map.
     */
    public abstract DynamicObject loadReferenceData(DynamicObjectType dynamicObjectType, Object pkValue);

    public abstract Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dynamicObjectType, Object[] pkValues);

    /**
     * The change flag comes as a setter and getter pair, with no default fixed here.
     */
    public abstract void setDataChanged(boolean dataChanged);

    public abstract boolean getDataChanged();

    /**
     * Two forms of the main data entity are declared, one taking includeEntry and one without
     * arguments; how they relate is up to the subclass.
     */
    public abstract DynamicObject getDataEntity(boolean includeEntry);

    public abstract DynamicObject getDataEntity();

    /**
     * From here on, the entry methods name an entry collection by entryKey and address its rows by
     * one row index or an array of indices; several return int or int[] results.
     */
    public abstract DynamicObjectCollection getEntryEntity(String entryKey);

    public abstract DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    public abstract int insertEntryRow(String entryKey, int rowIndex);

    public abstract int[] batchCreateNewEntryRow(String entryKey, int rows);

    public abstract int[] batchInsertEntryRow(EntryProp entryProp, int rowIndex, DynamicObjectCollection rowEntities);

    public abstract int[] batchInsertEntryRow(String entryKey, int rowIndex, int rows);

    public abstract int createNewEntryRow(String entryKey);

    public abstract int createNewEntryRow(String entryKey, DynamicObject rowData);

    public abstract int createNewEntryRow(String entryKey, int index, DynamicObject rowData);

    public abstract void deleteEntryRow(String entryKey, int rowIndex);

    public abstract void deleteEntryRows(String entryKey, int[] rowIndices);

    public abstract void deleteEntryData(String entryKey);

    public abstract int getEntryRowCount(String entryKey);

    public abstract int getEntryCurrentRowIndex(String entryKey);

    public abstract void copyEntryRow(String entryKey, int[] rowIndices, boolean autoAppend);

    public abstract int moveEntryRowUp(String entryKey, int rowIndex);

    public abstract int moveEntryRowDown(String entryKey, int rowIndex);

    public abstract void moveEntryRowsUp(String entryKey, int[] rowIndices);

    public abstract void moveEntryRowsDown(String entryKey, int[] rowIndices);

    public abstract void setEntryRowTop(String entryKey, int[] rowIndices);

    public abstract void setEntryRowBottom(String entryKey, int[] rowIndices);

    public abstract int[] getEntryNextRows(String entryKey, int rowIndex, boolean includeSelf);

    /**
     * Value access comes with and without a rowIndex, plus a setValue form that also takes an
     * offset.
     */
    public abstract Object getValue(String name);

    public abstract Object getValue(String name, int rowIndex);

    public abstract void setValue(String name, Object value);

    public abstract void setValue(String name, Object value, int rowIndex);

    public abstract void setValue(String entryKey, Object value, int index, int offset);

    public abstract void updateCache();

    public abstract void updateEntryCache(DynamicObjectCollection entryEntities);

    public abstract void addDataModelChangeListener(IDataModelChangeListener iDataModelChangeListener);

    /**
     * beginInit and endInit are declared as a pair that brackets an init phase.
     */
    public abstract void beginInit();

    public abstract void endInit();
}
