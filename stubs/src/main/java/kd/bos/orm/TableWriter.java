/** Part of the stand-in for the host platform's ORM: as the host does, an entity saved or deleted through the ORM is
 * written to or removed from the table its metadata names (the entity type's alias), so the SQL that reads the table
 * sees it. A column is the field whose alias it is (`f` + the field's name unless the metadata gives another), else
 * `f` + a value's name, or `f` + a reference's name + `id`; `fid` is the id (or the id field's column). An entry with a table of its own has a row
 * a line: `fentryid` (or the entry's id field's column) the line's id, `fid` the owner's id, `fseq` its place. Multi-language text also goes to
 * `<table>_l` (fpkid, fid, flocaleid) where that table exists. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

final class TableWriter {

    private static final Object NONE = new Object();
    private static final String LOCALE = "zh_CN";

    private TableWriter() {
    }

    /** Writes the saved object (and its entries) into its tables. */
    static void write(DynamicObject obj) {
        MainEntityType declared = EntityMetadataCache.getDataEntityType(obj.getDataEntityType().getName());
        String table = declared.getAlias();
        String id = idColumn(declared, "fid");
        if (table == null || !DB.exitsTable(null, table) || !columns(table).containsKey(id)) {
            return;
        }
        Object pk = ORM.key(obj.getPkValue());
        Map<String, Object> values = values(obj, declared, table, id);
        values.put(id, pk);
        upsert(table, id, pk, values);
        if (DB.exitsTable(null, table + "_l")) {
            Map<String, Object> texts = values(obj, declared, table + "_l", "fpkid", "fid", "flocaleid");
            DB.update(null, "delete from " + table + "_l where fid = ? and flocaleid = ?", pk, LOCALE);
            texts.put("fpkid", ORM.nextId());
            texts.put("fid", pk);
            texts.put("flocaleid", LOCALE);
            insert(table + "_l", texts);
        }
        for (IDataEntityProperty p : declared.getProperties()) {
            String entryTable = entryTable(p);
            if (entryTable == null || !(obj.get(p.getName()) instanceof DynamicObjectCollection)) {
                continue;
            }
            DB.update(null, "delete from " + entryTable + " where fid = ?", pk);
            String rowId = idColumn(((DynamicProperty) p).getItemType(), "fentryid");
            int seq = 1;
            for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                Map<String, Object> rowValues = values(row, ((DynamicProperty) p).getItemType(), entryTable, rowId, "fid");
                rowValues.put(rowId, ORM.key(row.getPkValue()));
                rowValues.put("fid", pk);
                if (columns(entryTable).containsKey("fseq") && !rowValues.containsKey("fseq")) {
                    rowValues.put("fseq", seq);
                }
                seq++;
                insert(entryTable, rowValues);
            }
        }
    }

    /** As the host reads an entity from its table: a declared value that an update statement changed in the object's row
     * (its table among those updated) is read back into the stored object (base data as ids). */
    static void readBack(DynamicObject stored) {
        MainEntityType declared = EntityMetadataCache.getDataEntityType(stored.getDataEntityType().getName());
        readBackEntries(stored, declared);
        String table = declared.getAlias();
        if (table == null || !DB.updatedTables().contains(table.toLowerCase(Locale.ROOT)) || !DB.exitsTable(null, table)) {
            return;
        }
        Map<String, String> columns = columns(table);
        Map<String, Object> row = DB.query(null, "select * from " + table + " where " + idColumn(declared, "fid") + " = ?",
                new Object[] {ORM.key(stored.getPkValue())}, rs -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    if (rs.next()) {
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                        }
                    }
                    return values;
                });
        for (IDataEntityProperty p : declared.getProperties()) {
            String column = p.getAlias() == null ? null : p.getAlias().toLowerCase(Locale.ROOT);
            if (column == null || !row.containsKey(column) || !(p instanceof DynamicProperty)
                    || ((DynamicProperty) p).isCollection() || "id".equals(p.getName())) {
                continue;
            }
            Object written = value(stored, declared, column, columns.get(column));
            Object now = row.get(column);
            if (written != NONE && !String.valueOf(written).equals(String.valueOf(now))) {
                Object v = now;
                if (p instanceof kd.bos.entity.property.BooleanProp) {
                    v = "1".equals(String.valueOf(now)) || Boolean.TRUE.equals(now);
                } else if ((p instanceof kd.bos.entity.property.LongProp || p instanceof BasedataProp) && now instanceof Number) {
                    v = ((Number) now).longValue();
                } else if (p instanceof kd.bos.entity.property.IntegerProp && now instanceof Number) {
                    v = ((Number) now).intValue();
                }
                stored.set(p.getName(), v);
            }
        }
    }

    /** As the host reads an entity's entries from their tables: an entry whose table given SQL inserted rows into,
     * updated or deleted from is read again from its rows of the object (its declared fields, base data as ids). */
    private static void readBackEntries(DynamicObject stored, MainEntityType declared) {
        if (declared.getAlias() == null || stored.getPkValue() == null) {
            return;
        }
        for (IDataEntityProperty p : declared.getProperties()) {
            String entryTable = entryTable(p);
            if (entryTable == null || !(DB.insertedTables().contains(entryTable.toLowerCase(Locale.ROOT))
                    || DB.updatedTables().contains(entryTable.toLowerCase(Locale.ROOT))) || !(stored.get(p.getName()) instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectType itemType = ((DynamicProperty) p).getItemType();
            String rowId = idColumn(itemType, "fentryid");
            List<Map<String, Object>> rows = DB.query(null, "select * from " + entryTable + " where fid = ?" + (columns(entryTable).containsKey("fseq")
                    ? " order by fseq" : ""), new Object[] {ORM.key(stored.getPkValue())}, rs -> {
                        List<Map<String, Object>> all = new ArrayList<>();
                        while (rs.next()) {
                            Map<String, Object> values = new LinkedHashMap<>();
                            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                                values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                            }
                            all.add(values);
                        }
                        return all;
                    });
            DynamicObjectCollection entry = (DynamicObjectCollection) stored.get(p.getName());
            Map<Object, DynamicObject> before = new LinkedHashMap<>();
            for (DynamicObject line : entry) {
                before.put(ORM.key(line.getPkValue()), line);
            }
            entry.clear();
            for (Map<String, Object> row : rows) {
                DynamicObject line = entry.addNew();
                Object lineId = row.get(rowId) == null ? null : ORM.key(row.get(rowId));
                DynamicObject was = before.get(lineId);
                for (IDataEntityProperty f : itemType.getProperties()) {
                    // a field without a column of the table keeps its value
                    if (was != null && f instanceof DynamicProperty && !((DynamicProperty) f).isCollection()) {
                        line.set(f.getName(), was.get(f.getName()));
                    }
                }
                line.set("id", lineId);
                for (IDataEntityProperty f : itemType.getProperties()) {
                    String column = f.getAlias() == null ? null : f.getAlias().toLowerCase(Locale.ROOT);
                    if (column == null || !row.containsKey(column) || !(f instanceof DynamicProperty) || ((DynamicProperty) f).isCollection()
                            || "id".equals(f.getName())) {
                        continue;
                    }
                    line.set(f.getName(), fieldValue(f, row.get(column)));
                }
            }
        }
    }

    /** Removes the deleted objects' rows from their tables. */
    static void delete(String entityName, List<Object> pks) {
        MainEntityType declared = EntityMetadataCache.getDataEntityType(entityName);
        String table = declared.getAlias();
        if (table == null || pks.isEmpty() || !DB.exitsTable(null, table) || !columns(table).containsKey("fid")) {
            return;
        }
        List<String> tables = new ArrayList<>(List.of(table));
        if (DB.exitsTable(null, table + "_l")) {
            tables.add(table + "_l");
        }
        for (IDataEntityProperty p : declared.getProperties()) {
            if (entryTable(p) != null) {
                tables.add(entryTable(p));
            }
        }
        for (Object pk : pks) {
            for (String t : tables) {
                DB.update(null, "delete from " + t + " where " + (t.equals(table) ? idColumn(declared, "fid") : "fid") + " = ?", ORM.key(pk));
            }
        }
    }

    /** The id's column: `fid` (an entry line's: `fentryid`), unless the metadata gives the id field another (e.g. `fpkid`). */
    private static String idColumn(DynamicObjectType declared, String column) {
        for (IDataEntityProperty p : declared.getProperties()) {
            // an id the metadata does not declare has no column of its own (its alias is its name); one declared
            // without a column has the default one
            if ("id".equals(p.getName()) && p.getAlias() != null && !"id".equalsIgnoreCase(p.getAlias())
                    && !"fid".equalsIgnoreCase(p.getAlias())) {
                return p.getAlias().toLowerCase(Locale.ROOT);
            }
        }
        return column;
    }

    private static String entryTable(IDataEntityProperty p) {
        if (!(p instanceof DynamicProperty) || !((DynamicProperty) p).isCollection() || ((DynamicProperty) p).getItemType() == null) {
            return null;
        }
        String table = ((DynamicProperty) p).getItemType().getAlias();
        return table != null && DB.exitsTable(null, table) ? table : null;
    }

    /** The table's columns (lower case) and their types. */
    private static Map<String, String> columns(String table) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (FieldInfo f : DB.getFieldInfo(null, table)) {
            columns.put(f.getFieldName().toLowerCase(Locale.ROOT), f.getDataType());
        }
        return columns;
    }

    /** The column values of an object, the given key columns left out. */
    private static Map<String, Object> values(DynamicObject obj, DynamicObjectType declared, String table, String... keys) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> column : columns(table).entrySet()) {
            if (List.of(keys).contains(column.getKey())) {
                continue;
            }
            Object value = value(obj, declared, column.getKey(), column.getValue());
            if (value != NONE) {
                values.put(column.getKey(), value);
            }
        }
        return values;
    }

    private static Object value(DynamicObject obj, DynamicObjectType declared, String column, String type) {
        if (declared != null) {
            for (IDataEntityProperty p : declared.getProperties()) {
                if (column.equalsIgnoreCase(p.getAlias())) {
                    // a declared field the object was not given holds its default
                    Object v = obj.containsProperty(p.getName()) ? obj.get(p.getName()) : ((DynamicProperty) p).getDefaultValue();
                    // an empty reference is stored as id 0, as the host stores it
                    return v == null && p instanceof BasedataProp && !isText(type) ? (Object) 0L : scalar(v, type);
                }
            }
        }
        for (String name : obj.keySet()) {
            Object v = obj.get(name);
            if (column.equalsIgnoreCase("f" + name) || (v instanceof DynamicObject && column.equalsIgnoreCase("f" + name + "id"))) {
                return scalar(v, type);
            }
        }
        return NONE;
    }

    private static boolean isText(String type) {
        return type != null && type.toUpperCase(Locale.ROOT).contains("CHAR");
    }

    private static Object scalar(Object v, String type) {
        if (v instanceof DynamicObject) {
            return ORM.key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean && type != null && type.toUpperCase(Locale.ROOT).contains("CHAR")) {
            return (Boolean) v ? "1" : "0";
        }
        if ("".equals(v) && type != null && !type.toUpperCase(Locale.ROOT).contains("CHAR")) {
            return null;
        }
        if (v instanceof DynamicObjectCollection || v instanceof Map || v instanceof java.util.Collection || v instanceof Object[]) {
            return NONE;
        }
        return v;
    }

    private static void upsert(String table, String keyColumn, Object key, Map<String, Object> values) {
        boolean exists = DB.query(null, "select 1 from " + table + " where " + keyColumn + " = ?", new Object[] {key}, rs -> rs.next());
        if (!exists) {
            insert(table, values);
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sets = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sets.append(sets.length() == 0 ? "" : ", ").append(e.getKey()).append(" = ?");
            params.add(e.getValue());
        }
        params.add(key);
        DB.update(null, "update " + table + " set " + sets + " where " + keyColumn + " = ?", params.toArray());
    }

    private static void insert(String table, Map<String, Object> values) {
        // the keys a table has no column for (an entry table without fentryid or fseq) are left out
        values.keySet().retainAll(columns(table).keySet());
        // the ORM's own rows are its objects already: they do not count as rows given SQL inserted
        boolean given = DB.insertedTables().contains(table.toLowerCase(Locale.ROOT));
        DB.update(null, "insert into " + table + "(" + String.join(", ", values.keySet()) + ") values("
                + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
        if (!given) {
            DB.insertedTables().remove(table.toLowerCase(Locale.ROOT));
        }
    }

    /** The rows given SQL inserted into the entity's table whose ids the store does not hold: new objects of the entity,
     * their declared fields read from the row (base data as ids). */
    static List<DynamicObject> readNew(String entityName, java.util.Set<Object> held) {
        List<DynamicObject> found = new ArrayList<>();
        MainEntityType declared = EntityMetadataCache.getDataEntityType(entityName);
        String table = declared.getAlias();
        if (table == null || !DB.insertedTables().contains(table.toLowerCase(Locale.ROOT)) || !DB.exitsTable(null, table)) {
            return found;
        }
        String id = idColumn(declared, "fid");
        List<Map<String, Object>> rows = DB.query(null, "select * from " + table, rs -> {
            List<Map<String, Object>> all = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                all.add(values);
            }
            return all;
        });
        for (Map<String, Object> row : rows) {
            Object pk = row.get(id) == null ? null : ORM.key(row.get(id));
            if (pk == null || held.contains(pk)) {
                continue;
            }
            DynamicObject obj = new DynamicObject(declared);
            obj.set("id", pk);
            for (IDataEntityProperty p : declared.getProperties()) {
                String column = p.getAlias() == null ? null : p.getAlias().toLowerCase(Locale.ROOT);
                if (column == null || !row.containsKey(column) || !(p instanceof DynamicProperty) || ((DynamicProperty) p).isCollection()
                        || "id".equals(p.getName())) {
                    continue;
                }
                obj.set(p.getName(), fieldValue(p, row.get(column)));
            }
            found.add(obj);
        }
        return found;
    }

    /** A column's value as the declared field holds it: a flag as a boolean, ids and integers as numbers, text as text. */
    private static Object fieldValue(IDataEntityProperty p, Object v) {
        if (p instanceof kd.bos.entity.property.BooleanProp) {
            return "1".equals(String.valueOf(v)) || Boolean.TRUE.equals(v);
        } else if ((p instanceof BasedataProp || p instanceof kd.bos.entity.property.LongProp) && v instanceof Number) {
            return ((Number) v).longValue();
        } else if (p instanceof kd.bos.entity.property.IntegerProp && v instanceof Number) {
            return ((Number) v).intValue();
        } else if (v instanceof Number && !(p instanceof kd.bos.entity.property.DecimalProp)) {
            return String.valueOf(v);
        }
        return v;
    }
}
