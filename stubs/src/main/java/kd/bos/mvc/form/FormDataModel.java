/** Stand-in for the host platform's class of this name: the data model of one open form. Field values live in
 * one DynamicObject (the form's data entity); an entry is a collection property of it, one DynamicObject a row. */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel, kd.bos.entity.datamodel.IRefrencedataProvider {

    private final DynamicObject dataEntity;
    private boolean initialized;
    private boolean dataChanged;

    public FormDataModel(String entityName) {
        this.dataEntity = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName));
        // the entries the form's metadata starts with rows in
        kd.bos.metadata.dao.MetadataDao.readNewRows(entityName).forEach(this::batchCreateNewEntryRow);
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Loads the saved record of that key into the model, as the host does when a bill form opens on a record. */
    public void load(Object pk) {
        DynamicObject saved = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, dataEntity.getDataEntityType().getName());
        if (saved != null) {
            for (String key : saved.keySet()) {
                dataEntity.set(key, saved.get(key));
            }
            dataEntity.getDataEntityState().setFromDatabase(true);
        }
    }

    @Override
    public Object getValue(String key) {
        // "id" is the form's own data's (its bill's pk), as the host's: never an entry row's
        if (!"id".equals(key) && !dataEntity.containsProperty(key)) {
            // a field of an entry: its value at the entry's current row
            for (String prop : dataEntity.keySet()) {
                Object value = dataEntity.get(prop);
                // property names ignore case (an entry's schemeid read as schemeId)
                if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType().getProperties().stream()
                        .anyMatch(p -> key.equalsIgnoreCase(p.getName()))) {
                    int row = getEntryCurrentRowIndex(prop);
                    return row >= 0 && row < ((DynamicObjectCollection) value).size() ? ((DynamicObjectCollection) value).get(row).get(key) : null;
                }
            }
        }
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (!dataEntity.containsProperty(key)) {
            // a field of an entry: its value at the entry's focused row
            for (String prop : dataEntity.keySet()) {
                Object rows = dataEntity.get(prop);
                if (rows instanceof DynamicObjectCollection && ((DynamicObjectCollection) rows).getDynamicObjectType().getProperty(key) != null) {
                    int row = getEntryCurrentRowIndex(prop);
                    if (row >= 0 && row < ((DynamicObjectCollection) rows).size()) {
                        set(((DynamicObjectCollection) rows).get(row), row, key, value);
                    }
                    return;
                }
            }
        }
        set(dataEntity, 0, key, value);
    }

    /** Sets the field of the head or of an entry row (at that index); its listeners hear of the change before and after. */
    private void set(DynamicObject rowEntity, int row, String key, Object value) {
        Object old = rowEntity.get(key);
        Object now = referenced(rowEntity, key, value);
        changed(rowEntity, row, key, old, now, beforeChangeListeners);
        rowEntity.set(key, now);
        rowEntity.getDataEntityState().setBizChanged(key, true);
        dataChanged = true;
        changed(rowEntity, row, key, old, rowEntity.get(key), changeListeners);
    }

    /** Who hears of a field's change (the form's plug-ins: propertyChanged). */
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs>> changeListeners = new java.util.ArrayList<>();

    public void addPropertyChangedListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs> listener) {
        changeListeners.add(listener);
    }

    /** Who hears of a field's change before it is made (the form's plug-ins: beforePropertyChanged). */
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs>> beforeChangeListeners = new java.util.ArrayList<>();

    public void addBeforePropertyChangedListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs> listener) {
        beforeChangeListeners.add(listener);
    }

    /** A field's value changes once the data is loaded: its listeners hear beforePropertyChanged before and propertyChanged
     * after, as the host raises them. */
    private void changed(DynamicObject row, int rowIndex, String key, Object old, Object now,
            java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs>> listeners) {
        boolean same = old instanceof DynamicObject && now instanceof DynamicObject
                ? java.util.Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue()) : java.util.Objects.equals(old, now);
        if (!initialized || same) {
            return;
        }
        IDataEntityProperty property = row.getDataEntityType().getProperty(key);
        kd.bos.entity.datamodel.events.PropertyChangedArgs args = new kd.bos.entity.datamodel.events.PropertyChangedArgs(property != null ? property
                : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(key, now == null ? String.class : now.getClass(), null),
                new kd.bos.entity.datamodel.events.ChangeData[] {new kd.bos.entity.datamodel.events.ChangeData(row, rowIndex, old, now)});
        new java.util.ArrayList<>(listeners).forEach(listener -> listener.accept(args));
    }

    /** A basedata field given the id of its data: the data, loaded as the host does. */
    private static Object referenced(DynamicObject row, String key, Object value) {
        Object field = row.getDataEntityType().getProperty(key);
        String baseEntity = field instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) field).getBaseEntityId() : null;
        if (field instanceof kd.bos.entity.property.ItemClassProp
                && !kd.bos.util.StringUtils.isEmpty(row.getString(((kd.bos.entity.property.ItemClassProp) field).getTypePropName()))) {
            // a field of several base data types: of the type its row's type field holds (a user, a user group)
            baseEntity = row.getString(((kd.bos.entity.property.ItemClassProp) field).getTypePropName());
        }
        if (field instanceof kd.bos.entity.property.MulBasedataProp && value == null) {
            // a multi-select base data field set to nothing holds no data: an empty collection, as the host's
            value = new Object[0];
        }
        if (field instanceof kd.bos.entity.property.MulBasedataProp && value instanceof Object[]) {
            // a multi-select base data field given ids: a row a selected data, the data under fbasedataid (the host's
            // collection of a multi-select base data field); an id that names no data is left out, as the host leaves it
            DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new DynamicObjectType(key), row);
            for (Object id : (Object[]) value) {
                DynamicObject data = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id,
                        ((kd.bos.entity.property.MulBasedataProp) field).getBaseEntityId());
                if (data == null) {
                    continue;
                }
                DynamicObject selected = new DynamicObject(rows.getDynamicObjectType());
                selected.set("fbasedataid", data);
                selected.set("fbasedataid_id", id);
                rows.add(selected);
            }
            return rows;
        }
        if (baseEntity != null && value != null && !(value instanceof DynamicObject)) {
            // by its id, else by its number, as the host finds what a user types into the field
            DynamicObject byId = kd.bos.orm.ORM.findById(baseEntity, value);
            if (byId != null || !(value instanceof String)) {
                return byId;
            }
            java.util.List<DynamicObject> byNumber = kd.bos.orm.ORM.find(baseEntity,
                    new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", value)}, null, 1);
            return byNumber.isEmpty() ? null : byNumber.get(0);
        }
        if (field instanceof kd.bos.entity.property.ComboProp && value != null && !(value instanceof String)) {
            // a combo holds its item's value as text
            return String.valueOf(value);
        }
        if (field instanceof kd.bos.entity.property.BooleanProp && value instanceof String) {
            // a check box given its text ("true"/"false")
            return Boolean.valueOf((String) value);
        }
        return value;
    }

    /** The row of the entry that holds this field; row -1 or a field of the head: the head. */
    @Override
    public Object getValue(String key, int row) {
        DynamicObject rowEntity = rowOf(key, row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject rowEntity = rowOf(key, row);
        if (rowEntity != null) {
            set(rowEntity, Math.max(row, 0), key, value);
        }
    }

    private DynamicObject rowOf(String key, int row) {
        if (row < 0) {
            return dataEntity;
        }
        for (String prop : dataEntity.keySet()) {
            Object value = dataEntity.get(prop);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (row < rows.size() && rows.get(row).containsProperty(key)) {
                    return rows.get(row);
                }
            }
        }
        // a field not set yet: the first entry that has the row
        for (String prop : dataEntity.keySet()) {
            Object value = dataEntity.get(prop);
            if (value instanceof DynamicObjectCollection && row < ((DynamicObjectCollection) value).size()) {
                return ((DynamicObjectCollection) value).get(row);
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        numberRows(rows);
        return rows.size() - 1;
    }

    /** The rows of an entry are numbered by their place (seq 1..n), as the host's model numbers them. */
    private static void numberRows(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int insertIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(insertIndex, rows.size()));
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        numberRows(rows);
        return index;
    }

    /** Inserts rows under the row given (the children of a tree entry's row): right after it. */
    @Override
    public int[] batchInsertEntryRow(String entryKey, int rowIndex, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryKey, rowIndex + 1 + i);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            numberRows(rows);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void copyEntryRow(String entryKey, int[] selectRows, boolean append) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int row : selectRows) {
            rows.add(rows.get(row).copy());
        }
    }

    /** The current row of each entry: the row the user last clicked or selected, as the host keeps it. */
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public IDataEntityProperty getProperty(String key) {
        return dataEntity.getDataEntityType().getProperty(key);
    }

    @Override
    public void beginInit() {
        initialized = false;
    }

    @Override
    public void endInit() {
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
