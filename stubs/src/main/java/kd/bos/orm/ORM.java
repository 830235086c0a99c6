/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The object store: every saved DynamicObject, by entity name and primary key, in memory. Entities whose metadata names one table
 * share its objects. The ORM and
 * data services (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper)
 * all read and write this one store. Objects go in and come out as copies.
 */
public class ORM {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();
    // ids beyond the int range, as the host's global ids are (a JSON round trip keeps them Long)
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_001L);

    public static ORM create() {
        return new ORM();
    }

    // ---- ids ----

    public static long nextId() {
        return IDS.getAndIncrement();
    }

    public long genLongId(String entityName) {
        return nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId();
        }
        return ids;
    }

    /** The key an id is stored under: numbers (and digit strings) as Long, anything else as text. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk == null ? null : String.valueOf(pk);
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        Map<Object, DynamicObject> table = STORE.get(entityName);
        if (table == null) {
            // entities whose metadata names the same table keep their objects in one store, as the host keeps them in one table
            String alias = EntityMetadataCache.getDataEntityType(entityName).getAlias();
            table = new LinkedHashMap<>();
            for (String other : alias == null ? List.<String>of() : new ArrayList<>(STORE.keySet())) {
                if (alias.equalsIgnoreCase(EntityMetadataCache.getDataEntityType(other).getAlias())) {
                    table = STORE.get(other);
                    break;
                }
            }
            Map<Object, DynamicObject> opened = STORE.putIfAbsent(entityName, table);
            if (opened != null) {
                return opened;
            }
            if ("bos_org".equals(entityName)) {
                // the current user's org is a saved org of the host
                DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                org.set("id", kd.bos.context.RequestContext.DEFAULT_ORG_ID);
                org.set("number", String.valueOf(kd.bos.context.RequestContext.DEFAULT_ORG_ID));
                org.set("name", new kd.bos.dataentity.entity.LocaleString("org"));
                table.put(kd.bos.context.RequestContext.DEFAULT_ORG_ID, org);
            }
            // the rows the application ships with the entity (its metadata's row lines), as an install presets them
            for (java.util.Map<String, String> preset : kd.bos.metadata.dao.MetadataDao.readPresetRows(entityName)) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                preset.forEach((field, text) -> {
                    Object property = row.getDataEntityType().getProperty(field);
                    row.set(field, "id".equals(field) || property instanceof kd.bos.entity.property.LongProp ? (Object) Long.valueOf(text)
                            : property instanceof kd.bos.entity.property.IntegerProp ? (Object) Integer.valueOf(text)
                            : property instanceof kd.bos.entity.property.BooleanProp ? (Object) Boolean.valueOf(text) : text);
                });
                table.put(key(row.getPkValue()), row);
                TableWriter.write(row);
                row.getDataEntityState().setFromDatabase(true);
            }
        }
        return table;
    }

    /** Given SQL deleted rows of a table: the objects stored in it whose row is gone are gone too, as in the host's one store. */
    public static void dropDeleted(String tableName) {
        for (String entity : new ArrayList<>(STORE.keySet())) {
            if (!tableName.equalsIgnoreCase(EntityMetadataCache.getDataEntityType(entity).getAlias())
                    || kd.bos.db.DB.getFieldInfo(null, tableName).stream().noneMatch(f -> "fid".equalsIgnoreCase(f.getFieldName()))) {
                continue;
            }
            java.util.Set<Object> kept = kd.bos.db.DB.query(null, "select fid from " + tableName, rs -> {
                java.util.Set<Object> ids = new java.util.HashSet<>();
                while (rs.next()) {
                    ids.add(key(rs.getObject(1)));
                }
                return ids;
            });
            synchronized (STORE) {
                table(entity).keySet().removeIf(pk -> !kept.contains(pk));
            }
        }
    }

    // ---- types ----

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** A new object of the entity; of "entity.entry[.subentry]": a new row of that entry, as the host gives it. */
    public DynamicObject newDynamicObject(String entityName) {
        String[] path = entityName.split("\\.");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(path[0]);
        for (int i = 1; i < path.length && type != null; i++) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry = type.getProperty(path[i]);
            type = entry != null && entry.isCollection() ? entry.getItemType() : null;
        }
        return new DynamicObject(type != null ? type : EntityMetadataCache.getDataEntityType(entityName));
    }

    // ---- write ----

    /** Stores copies of the objects under their entity name; missing ids (also of entry rows) are given. */
    public static Object[] saveAll(DynamicObject[] objects) {
        if (objects == null) {
            return new Object[0];
        }
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            // a creator field left empty is the user who saves, as the host's save fills it
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof kd.bos.entity.property.CreaterProp && obj.get(p.getName()) == null) {
                    obj.set(p.getName(), findById(((BasedataProp) p).getBaseEntityId(), kd.bos.context.RequestContext.get().getCurrUserId()));
                }
            }
            String entity = obj.getDataEntityType().getName();
            synchronized (STORE) {
                remember(entity, key(obj.getPkValue()));
                table(entity).put(key(obj.getPkValue()), obj.copy());
            }
            TableWriter.write(obj);
            obj.getDataEntityState().setFromDatabase(true);
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    /** Gives an object (and its entry rows) without an id its id, as the host's save does before it stores it. */
    public static void assignIds(DynamicObject obj) {
        if (emptyPk(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        for (String name : new ArrayList<>(obj.keySet())) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (row != null && !(row.getDataEntityType() instanceof MainEntityType)) {
                        assignIds(row);
                        // an entry's row is numbered (seq 1..n) where it has no number yet, as the host's save numbers them
                        if (row.get("seq") == null || Integer.valueOf(0).equals(row.get("seq"))) {
                            row.set("seq", seq);
                        }
                    }
                }
            }
        }
    }

    public static int deleteWhere(String entityName, QFilter[] filters) {
        List<Object> removed = new ArrayList<>();
        synchronized (STORE) {
            Map<Object, DynamicObject> t = table(entityName);
            for (Object k : new ArrayList<>(t.keySet())) {
                if (QFilter.testAll(t.get(k), filters)) {
                    remember(entityName, k);
                    t.remove(k);
                    removed.add(k);
                }
            }
        }
        TableWriter.delete(entityName, removed);
        return removed.size();
    }

    public static int deleteByIds(String entityName, Object[] pks) {
        int n = 0;
        synchronized (STORE) {
            Map<Object, DynamicObject> t = table(entityName);
            for (Object pk : pks == null ? new Object[0] : pks) {
                remember(entityName, key(pk));
                if (t.remove(key(pk)) != null) {
                    n++;
                }
            }
        }
        TableWriter.delete(entityName, pks == null ? List.of() : java.util.Arrays.asList(pks));
        return n;
    }

    /** Per open transaction: what each object written in it was before (null: absent), to restore on rollback. */
    private static final Map<Long, Map<String, Map<Object, DynamicObject>>> BEFORE = new ConcurrentHashMap<>();

    /** Keeps what the object was before its first write in the current transaction; a rollback puts it back. */
    private static void remember(String entityName, Object key) {
        Long tx = kd.bos.db.tx.TX.__getTXContext().id();
        if (tx == null) {
            return;
        }
        if (!BEFORE.containsKey(tx)) {
            BEFORE.put(tx, new LinkedHashMap<>());
            kd.bos.db.tx.TX.addCommitListener(new kd.bos.db.tx.CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    Map<String, Map<Object, DynamicObject>> before = BEFORE.remove(tx);
                    if (rollbacked && before != null) {
                        synchronized (STORE) {
                            before.forEach((entity, objs) -> objs.forEach((k, obj) -> {
                                if (obj == null) {
                                    table(entity).remove(k);
                                } else {
                                    table(entity).put(k, obj);
                                }
                            }));
                        }
                    }
                }
            });
        }
        Map<String, Map<Object, DynamicObject>> before = BEFORE.get(tx);
        if (before != null) {
            Map<Object, DynamicObject> objs = before.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
            if (!objs.containsKey(key)) {
                objs.put(key, table(entityName).get(key));
            }
        }
    }

    /** Empties the store (all entities). */
    public static void clearAll() {
        STORE.clear();
        kd.bos.db.DB.insertedTables().clear();
    }

    // ---- read ----

    public static DynamicObject findById(String entityName, Object pk) {
        DynamicObject o;
        synchronized (STORE) {
            readNew(entityName);
            o = table(entityName).get(key(pk));
            if (o != null) {
                TableWriter.readBack(o);
            }
        }
        return o == null ? null : loaded(o);
    }

    /** A copy of a stored object, with the base data it holds as ids (properties its type declares as BasedataProp) read as objects. */
    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject o = stored.copy();
        referenced(o, 3);
        return o;
    }

    /** The base data fields of an object and of its entry rows hold the records they name (none for the empty id 0), and
     * theirs the records they name, to the depth given (a path such as dimension.model.number reads through rows given
     * SQL inserted, which hold their references as ids). */
    private static void referenced(DynamicObject o, int depth) {
        for (Object p : o.getDataEntityType().getProperties().toArray()) {
            if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                String name = ((BasedataProp) p).getName();
                Object v = o.get(name);
                DynamicObject ref = v == null || v instanceof DynamicObject || emptyPk(v) ? null : table(((BasedataProp) p).getBaseEntityId()).get(key(v));
                if (ref != null) {
                    DynamicObject copy = ref.copy();
                    if (depth > 1) {
                        referenced(copy, depth - 1);
                    }
                    o.set(name, copy);
                } else if (v != null && !(v instanceof DynamicObject) && emptyPk(v)) {
                    // the empty id (0) loads as no record
                    o.set(name, null);
                }
            }
            if (p instanceof kd.bos.entity.property.MulBasedataProp && ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId() != null
                    && o.get(((kd.bos.entity.property.MulBasedataProp) p).getName()) instanceof DynamicObjectCollection) {
                // a multi-select base data row saved with its id only (fbasedataid_id) holds the record under fbasedataid
                for (DynamicObject row : (DynamicObjectCollection) o.get(((kd.bos.entity.property.MulBasedataProp) p).getName())) {
                    Object id = row.get("fbasedataid_id");
                    DynamicObject ref = row.get("fbasedataid") instanceof DynamicObject || id == null || emptyPk(id) ? null
                            : table(((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId()).get(key(id));
                    if (ref != null) {
                        row.set("fbasedataid", ref.copy());
                    }
                }
            }
        }
        for (String name : o.keySet()) {
            if (o.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(name)) {
                    referenced(row, depth);
                }
            }
        }
    }

    /** Rows that given SQL inserted into the entity's table are objects of the store too (the host has one store). */
    private static void readNew(String entityName) {
        Map<Object, DynamicObject> held = table(entityName);
        for (DynamicObject o : TableWriter.readNew(entityName, held.keySet())) {
            held.put(key(o.getPkValue()), o);
        }
    }

    /** Copies of the stored objects of the entity that meet the filters, ordered, at most top (top < 0: all). */
    public static List<DynamicObject> find(String entityName, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> out = new ArrayList<>();
        synchronized (STORE) {
            readNew(entityName);
            for (DynamicObject o : table(entityName).values()) {
                TableWriter.readBack(o);
                if (QFilter.testAll(o, filters)) {
                    out.add(loaded(o));
                }
            }
        }
        sort(out, orderBys);
        if (top >= 0 && out.size() > top) {
            return new ArrayList<>(out.subList(0, top));
        }
        return out;
    }

    private static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBys.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String field = t[0];
            // a field's path as the query reads it (an entry's field of the row's one entry line too)
            Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(value(a, field), value(b, field));
            if (t.length > 1 && "desc".equalsIgnoreCase(t[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    /** The selected fields ("a", "a.b", "a as x", "a x", "entry.f", "*"), one per column: [path, column name]. */
    private static List<String[]> columns(String selectFields, DynamicObject sample) {
        List<String[]> cols = new ArrayList<>();
        if (selectFields == null) {
            return cols;
        }
        for (String f : selectFields.split(",")) {
            String t = f.trim();
            if (t.isEmpty()) {
                continue;
            }
            if ("*".equals(t)) {
                if (sample != null) {
                    for (String k : sample.keySet()) {
                        if (!(sample.get(k) instanceof DynamicObjectCollection)) {
                            cols.add(new String[]{k, k});
                        }
                    }
                }
                continue;
            }
            String[] as = t.split("(?i)\\s+as\\s+|\\s+");
            String path = as[0].trim();
            cols.add(new String[]{path, as.length > 1 ? as[1].trim() : path});
        }
        return cols;
    }

    /** The entry (collection property) a query walks through, from the selected fields and filters. */
    private static String entryOf(DynamicObject o, List<String[]> cols, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String[] c : cols) {
            paths.add(c[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.add(f.getProperty());
                    for (QFilter.QFilterNest n : f.getNests(true)) {
                        paths.add(n.getFilter().getProperty());
                    }
                }
            }
        }
        for (String p : paths) {
            if (p != null && p.indexOf('.') > 0) {
                String head = p.substring(0, p.indexOf('.'));
                if (o.keySet().contains(head) && o.get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /**
     * Query rows: one per stored object meeting the filters (one per entry row when a selected field or a
     * filter goes through an entry and the object has entry rows), each a plain object holding the selected columns.
     */
    public static List<Object[]> queryRows(String entityName, String selectFields, QFilter[] filters, String orderBys, int top, List<String> columnNames) {
        List<DynamicObject> all = find(entityName, null, null, -1);
        List<String[]> cols = columns(selectFields, all.isEmpty() ? null : all.get(0));
        for (String[] c : cols) {
            columnNames.add(c[1]);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject o : all) {
            String entry = entryOf(o, cols, filters);
            // an object without rows in the entry is one row, its entry's fields empty (the host's left join)
            if (entry == null || ((DynamicObjectCollection) o.get(entry)).isEmpty()) {
                views.add(o);
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) o.get(entry);
            for (DynamicObject r : rows) {
                DynamicObject v = o.copy();
                DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), v);
                one.add(r);
                v.set(entry, one);
                views.add(v);
            }
        }
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject v : views) {
            if (QFilter.testAll(v, filters)) {
                kept.add(v);
            }
        }
        sort(kept, orderBys);
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject v : kept) {
            if (top >= 0 && out.size() >= top && !aggregated(cols)) {
                break;
            }
            Object[] vals = new Object[cols.size()];
            for (int i = 0; i < vals.length; i++) {
                java.util.regex.Matcher aggregate = AGGREGATE.matcher(cols.get(i)[0]);
                // an aggregate's column holds its argument's value here (count(*): 1), folded over the rows below
                vals[i] = !aggregate.matches() ? selected(v, cols.get(i)[0]) : "*".equals(aggregate.group(2).trim()) ? (Object) 1 : selected(v, aggregate.group(2).trim());
                if (vals[i] == null && emptyReference(entityName, cols.get(i)[0])) {
                    // the id of an empty reference reads 0, as the host stores it
                    vals[i] = 0L;
                } else if (vals[i] == null && declared(entityName, cols.get(i)[0]) instanceof kd.bos.entity.property.TextProp) {
                    // an empty text field reads "", as the host stores it
                    vals[i] = "";
                }
            }
            out.add(vals);
        }
        return aggregated(cols) ? fold(cols, out) : out;
    }

    private static final java.util.regex.Pattern AGGREGATE = java.util.regex.Pattern.compile("(?i)(max|min|sum|count)\\((.+)\\)");

    private static boolean aggregated(List<String[]> cols) {
        return cols.stream().anyMatch(c -> AGGREGATE.matcher(c[0]).matches());
    }

    /** The one row of a query of aggregates (max, min, sum, count) over the rows the filters kept; none when they kept none. */
    private static List<Object[]> fold(List<String[]> cols, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return rows;
        }
        Object[] one = rows.get(0).clone();
        for (int i = 0; i < one.length; i++) {
            java.util.regex.Matcher aggregate = AGGREGATE.matcher(cols.get(i)[0]);
            if (!aggregate.matches()) {
                continue;
            }
            String function = aggregate.group(1).toLowerCase();
            Object result = "count".equals(function) ? (Object) 0 : "sum".equals(function) ? java.math.BigDecimal.ZERO : null;
            for (Object[] row : rows) {
                Object v = row[i];
                if (v == null) {
                    continue;
                }
                if ("count".equals(function)) {
                    result = (Integer) result + 1;
                } else if ("sum".equals(function)) {
                    result = ((java.math.BigDecimal) result).add(new java.math.BigDecimal(String.valueOf(v)));
                } else if (result == null || QFilter.compareValues(v, result) * ("max".equals(function) ? 1 : -1) > 0) {
                    result = v;
                }
            }
            one[i] = result;
        }
        return new ArrayList<>(List.<Object[]>of(one));
    }

    /** Whether the path is a declared base data field of the entity (or of one of its entries), or its id. */
    private static boolean emptyReference(String entityName, String path) {
        return declared(entityName, path) instanceof BasedataProp;
    }

    /** The field the path names (of the entity or of one of its entries, or its id), or null. */
    private static Object declared(String entityName, String path) {
        String[] parts = path.replaceAll("(\\.id|_id)$", "").split("\\.");
        Object p = EntityMetadataCache.getDataEntityType(entityName).getProperty(parts[0]);
        if (parts.length == 2 && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isCollection()
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getItemType() != null) {
            p = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getItemType().getProperty(parts[1]);
        } else if (parts.length != 1) {
            return null;
        }
        return p;
    }

    /** A selected column's value: its field's, a quoted text ('1'), or texts joined by || (name||'('||number||')'). */
    private static Object selected(DynamicObject o, String path) {
        if (!path.startsWith("'") && !path.contains("||")) {
            return plain(value(o, path));
        }
        StringBuilder text = new StringBuilder();
        for (String part : path.split("\\|\\|")) {
            String p = part.trim();
            text.append(p.startsWith("'") ? p.substring(1, p.length() - 1) : java.util.Objects.toString(plain(value(o, p)), ""));
        }
        return text.toString();
    }

    private static Object value(DynamicObject o, String path) {
        QFilter probe = new QFilter(path, "is not null", null);
        List<Object> vals = new ArrayList<>();
        probe.collectValues(o, vals);
        Object v = vals.isEmpty() ? null : vals.get(0);
        if (v instanceof Collection) {
            return null;
        }
        // the id of an empty reference the entity declares reads 0, as the host's query gives it
        if (v == null && path.endsWith(".id") && path.indexOf('.') == path.length() - 3
                && o.getDataEntityType().getProperties().get(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            return 0L;
        }
        return v;
    }

    public static DynamicObjectCollection queryCollection(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = queryRows(entityName, selectFields, filters, orderBys, top, names);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            // a column per selected field, in order, also "a.b" ones (read by name or by index)
            type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(name, Object.class, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] r : rows) {
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                d.set(names.get(i), r[i]);
            }
            out.add(d);
        }
        return out;
    }

    public static DataSet queryToDataSet(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = queryRows(entityName, selectFields, filters, orderBys, top, names);
        return DataSet.of(names.toArray(new String[0]), rows);
    }

    // ---- the instance API ----

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryToDataSet(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryToDataSet(entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return queryToDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = queryRows(entityName, selectFields, filters, orderBys, -1, names);
        int end = length < 0 ? rows.size() : Math.min(rows.size(), from + length);
        return DataSet.of(names.toArray(new String[0]), new ArrayList<>(rows.subList(Math.min(from, rows.size()), end)));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return queryCollection(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryCollection(entityName, selectFields, filters, orderBys, -1);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                d.set(meta.getFieldName(i), r.get(i));
            }
            out.add(d);
        }
        return out;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, Object unused, int top) {
        DynamicObjectCollection all = toPlainDynamicObjectCollection(ds);
        while (top >= 0 && all.size() > top) {
            all.remove(all.size() - 1);
        }
        return all;
    }

    public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(entityName, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public Object[] save(DynamicObject[] objects) {
        return saveAll(objects);
    }
}
