/*
 * Gives Excel submission code a data-model object on which every operation has no effect. Each
 * getter returns null, zero or false. Each setter, row operation, listener registration and cache
 * call returns without touching any state. No fields are held, so calls may come in any order and
 * none depends on another: a value passed to setValue is not returned later by getValue, and
 * endInit does not make isInitialized report true. Callers receiving this model must therefore
 * cope with null entities, collections, arrays and services, and with zero row counts.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.manager.IPluginManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;

public class ExcelSubMitIDataModel extends ExcelSubMitIDataModelAbstract{

    /**
     * Reports no entity type, so a caller that reads field metadata through the model gets null
     * and must skip that lookup.
     */
    @Override
    public MainEntityType getDataEntityType() {
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return null;
    }

    /**
     * Creates nothing; the null result means no entity is bound, and the getDataEntity overloads
     * below also return null.
     */
    @Override
    public Object createNewData() {
        return null;
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType dynamicObjectType, Object pkValue) {
        return null;
    }

    /**
     * Returns null rather than an empty map, so a caller looping over the result for its pkValues
     * must null-check first.
     */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dynamicObjectType, Object[] pkValues) {
        return null;
    }

    /**
     * The flag is discarded, and getDataChanged below reports false whatever was passed here.
     */
    @Override
    public void setDataChanged(boolean dataChanged) {

    }

    @Override
    public boolean getDataChanged() {
        return false;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return null;
    }

    /**
     * Inserts no row yet returns index 0, which a caller could mistake for a real first row;
     * getEntryRowCount still reports zero afterwards.
     */
    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        return 0;
    }

    /**
     * Takes the same row count as the two-argument overload below plus an explicit parent entity,
     * and returns null instead of an array of new row indexes.
     */
    public int[] batchCreateNewEntryRow(String entryKey, DynamicObject dataEntity, int rows) {
        return null;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rows) {
        return null;
    }

    @Override
    public int[] batchInsertEntryRow(EntryProp entryProp, int rowIndex, DynamicObjectCollection rowEntities) {
        return null;
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int rowIndex, int rows) {
        return null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return 0;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        return 0;
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject rowData) {
        return 0;
    }

    /**
     * Deleting, copying and moving rows here and below change nothing, since the model holds no
     * entry collection to act on.
     */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {

    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndices) {

    }

    @Override
    public void deleteEntryData(String entryKey) {

    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return 0;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return 0;
    }

    @Override
    public void copyEntryRow(String entryKey, int[] rowIndices, boolean autoAppend) {

    }

    /**
     * Reports row 0 as the new position for any rowIndex, because no row is moved;
     * moveEntryRowDown behaves the same way.
     */
    @Override
    public int moveEntryRowUp(String entryKey, int rowIndex) {
        return 0;
    }

    @Override
    public int moveEntryRowDown(String entryKey, int rowIndex) {
        return 0;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndices) {

    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndices) {

    }

    @Override
    public void setEntryRowTop(String entryKey, int[] rowIndices) {

    }

    @Override
    public void setEntryRowBottom(String entryKey, int[] rowIndices) {

    }

    @Override
    public int[] getEntryNextRows(String entryKey, int rowIndex, boolean includeSelf) {
        return null;
    }

    /**
     * Returns null for every name, so a value written through any setValue overload cannot be read
     * back.
     */
    @Override
    public Object getValue(String name) {
        return null;
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return null;
    }

    @Override
    public void setValue(String name, Object value) {

    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {

    }

    @Override
    public void setValue(String entryKey, Object value, int index, int offset) {

    }

    public void setValue(IDataEntityProperty property, DynamicObject object, Object value) {

    }

    /**
     * Cache refreshes are ignored, because there is no cached page or entry state to rebuild.
     */
    @Override
    public void updateCache() {

    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntities) {

    }

    /**
     * Listeners are not kept, so no change event ever reaches them; the change-listener and
     * plugin-manager registrations below do the same.
     */
    public void addDataModelListener(IDataModelListener listener) {

    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener iDataModelChangeListener) {

    }

    public void addPluginManager(IPluginManager manager) {

    }

    /**
     * beginInit and endInit bracket no work, and isInitialized stays false after the pair.
     */
    @Override
    public void beginInit() {

    }

    @Override
    public void endInit() {

    }

    /**
     * Returns null for any requested type, so the generic cast to T never runs on a real service.
     */
    public <T> T getService(Class<?> type) {
        return null;
    }

    public ITimeService getTimeService() {
        return null;
    }

    public boolean isInitialized() {
        return false;
    }

    /**
     * Context variables are neither stored nor returned, so a put followed by a get with the same
     * key still yields null.
     */
    public <T> T getContextVariable(String key) {
        return null;
    }

    public void putContextVariable(String key, Object value) {

    }

    public void removeContextVariable(String key) {

    }

    public void cacheExpireAfter(int expireTime) {

    }

    public Object createNewData(Object arg) {
        return null;
    }

    public String getCurrUserSetting(String key) {
        return null;
    }

    /**
     * Returns false for any user, key and setting, so callers see the setting as not saved.
     */
    public boolean setCurrUserSetting(long userId, String key, String setting) {
        return false;
    }

    /**
     * Assigning base data by ID or by number writes nothing, in this and every later overload,
     * with or without row indexes, filters or a clean flag.
     */
    public void setItemValueByID(String itemName, Object value) {

    }

    public void setItemValueByID(String itemName, Object value, int rowIndex) {

    }

    public void setItemValueByID(String itemName, Object value, int rowIndex, int rowIndex2) {

    }

    public void setItemValueByNumber(String itemName, String numberValue) {

    }

    public void setItemValueByNumber(String itemName, String numberValue, int rowIndex) {

    }

    public void setItemValueByNumber(String itemName, String numberValue, int rowIndex, int rowIndex2) {

    }

    public void setItemValueByNumbers(String itemName, String[] numberValue, int rowIndex) {

    }

    public String getEntryCurrentFieldKey(String entryName) {
        return null;
    }

    public void clearNoDataRow() {

    }

    public void forceClearNoDataRow() {

    }

    /**
     * Organisation lookups here and below return null instead of a map of attributes, so callers
     * must null-check before reading keys.
     */
    public <T> Map<String, Object> getCompanyfromOrg(T latnumber) {
        return null;
    }

    public Map<String, Object> getOrgbyYzjorgId(String yzjorgid) {
        return null;
    }

    public void setItemValueByID(String itemName, Object value, int rowIndex, List<QFilter> filters) {

    }

    public void setItemValueByID(String itemName, Object value, int rowIndex, int rowIndex2, List<QFilter> filters) {

    }

    public void setItemValueByNumber(String itemName, String numberValue, int rowIndex, List<QFilter> filters) {

    }

    public void setItemValueByNumber(String itemName, String numberValue, int rowIndex, int rowIndex2, boolean clean) {

    }

    public void setItemValueByNumber(String itemName, String numberValue, int rowIndex, int rowIndex2, List<QFilter> filters) {

    }

    public void setItemValueByID(IDataEntityProperty property, DynamicObject value, Object itemValue) {

    }

    public void setItemValueByID(IDataEntityProperty property, DynamicObject value, Object itemValue, boolean clean) {

    }

    public void setItemValueByID(IDataEntityProperty property, DynamicObject value, Object itemValue, List<QFilter> filters) {

    }

    public void setItemValueByNumber(IDataEntityProperty property, DynamicObject value, String numberValue) {

    }

    public void setItemValueByNumber(IDataEntityProperty property, DynamicObject value, String numberValue, boolean clean) {

    }

    public void setItemValueByNumber(IDataEntityProperty property, DynamicObject value, String numberValue, List<QFilter> filters) {

    }

    /**
     * The beforeCallback supplier is not invoked, so any check or OperationResult it would produce
     * never runs.
     */
    public Object createNewData(Supplier<OperationResult> beforeCallback) {
        return null;
    }

    public Object createNewData(Object arg, Supplier<OperationResult> beforeCallback) {
        return null;
    }

    /**
     * Paged entry reads return null rather than an empty array, even when size is 0.
     */
    public DynamicObject[] getEntryEntity(String entryName, int start, int size) {
        return null;
    }

    public EntryInfo getEntryPageInfo(String entryName) {
        return null;
    }

    public int getEntryNextRowCount(String entryName, int rowId) {
        return 0;
    }

    /**
     * Appends no rows; the null result means there are no new indexes to loop over.
     */
    public int[] appendEntryRow(String entryName, int rowIndex, int index) {
        return null;
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {

    }

    /**
     * Clearing dirty state has no effect, and getDirty below returns false either way.
     */
    public void clearDirty() {

    }

    public void clearDirty(String key, int rowIndex) {

    }

    public boolean getDirty() {
        return false;
    }
}
