/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data entity: values by property name, held in memory. A name with dots ("model.id") is a path
 * through referenced objects; "id" is the primary key.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType dt) {
        this.dynamicObjectType = dt == null ? new DynamicObjectType() : dt;
    }

    public DynamicObject(DynamicObjectType dt, Object pk) {
        this(dt);
        if (pk != null) {
            set("id", pk);
        }
    }

    public DynamicObject(Object dynamicObjectType) {
        this(dynamicObjectType instanceof DynamicObjectType ? (DynamicObjectType) dynamicObjectType : null);
    }

    public DynamicObject(Object dynamicObjectType, Object pk) {
        this(dynamicObjectType instanceof DynamicObjectType ? (DynamicObjectType) dynamicObjectType : null, pk);
    }

    private String nameOf(Object key) {
        if (key instanceof IDataEntityProperty) {
            return ((IDataEntityProperty) key).getName();
        }
        if (key instanceof Integer) {
            IDataEntityProperty p = dynamicObjectType.getProperties().get(((Integer) key).intValue());
            return p.getName();
        }
        return key == null ? null : String.valueOf(key);
    }

    // ---- values ----

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        String known = knownName(name);
        if (known != null) {
            return values.get(known);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof Map) {
                return ((Map<?, ?>) head).get(rest);
            }
            // a reference held as its id only
            return "id".equals(rest) ? head : null;
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && (values.containsKey(ref) || dynamicObjectType.getProperty(ref) instanceof kd.bos.entity.property.BasedataProp)) {
            // "parent_id": the id of the reference held under "parent"; an empty base data's reads 0, as the host's
            Object id = get(ref + ".id");
            return id == null && dynamicObjectType.getProperty(ref) instanceof kd.bos.entity.property.BasedataProp ? (Object) 0L : id;
        }
        name = declaredName(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = dynamicObjectType.getProperty(name);
        if (p != null && p.isCollection()) {
            // a multi-select base data field's rows are the host's collection of them
            DynamicObjectCollection rows = p instanceof kd.bos.entity.property.MulBasedataProp ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                    : new DynamicObjectCollection(p.getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty) {
            // a multi-language field holds its locale value, empty until text is set
            OrmLocaleValue text = new OrmLocaleValue();
            values.put(name, text);
            return text;
        }
        if ("id".equals(name) && (p == null || p.getDefaultValue() == null) && dynamicObjectType instanceof kd.bos.entity.MainEntityType) {
            // a new record's unset id reads 0, as the host's long primary key does
            return 0L;
        }
        return p == null ? null : p.getDefaultValue();
    }

    public Object get(int index) {
        return get(nameOf(index));
    }

    public Object get(IDataEntityProperty property) {
        return get(nameOf(property));
    }

    public Object get(Object key) {
        return get(nameOf(key));
    }

    public void set(String name, Object value) {
        if (name == null) {
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (name.endsWith("_id") && !values.containsKey(name) && value != null && !(value instanceof DynamicObject)
                && dynamicObjectType.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            // "x_id" set: the reference x holds the record of that id, as the host loads it
            String ref = name.substring(0, name.length() - 3);
            DynamicObject record = kd.bos.orm.ORM.findById(
                    ((kd.bos.entity.property.BasedataProp) dynamicObjectType.getProperty(ref)).getBaseEntityId(), value);
            if (record != null) {
                set(ref, record);
                return;
            }
        }
        String known = values.containsKey(name) ? null : knownName(name);
        if (known != null) {
            name = known;
        } else if (!values.containsKey(name)) {
            name = declaredName(name);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        if (value == null && dynamicObjectType.getProperty(name) instanceof kd.bos.entity.property.BooleanProp) {
            // a check box set to nothing holds false, as the host's
            value = Boolean.FALSE;
        }
        if (value == null && dynamicObjectType.getProperty(name) instanceof kd.bos.entity.property.DecimalProp) {
            // a decimal field set to nothing holds 0, as the host's
            value = java.math.BigDecimal.ZERO;
        }
        if (value instanceof String && dynamicObjectType.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty) {
            // text set on a multi-language field is its text in the current language
            value = new OrmLocaleValue((String) value);
        }
        dynamicObjectType.ensureProperty(name, value);
        values.put(name, value);
    }

    /** The name a value is held under that differs from this one only in case: property names ignore case. */
    private String knownName(String name) {
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    /** The declared property's name that differs from this one only in case, or the name itself. */
    private String declaredName(String name) {
        if (dynamicObjectType.getProperty(name) == null) {
            for (IDataEntityProperty declared : dynamicObjectType.getProperties()) {
                if (declared.getName() != null && declared.getName().equalsIgnoreCase(name)) {
                    return declared.getName();
                }
            }
        }
        return name;
    }

    public void set(int index, Object value) {
        set(nameOf(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(nameOf(property), value);
    }

    public void set(Object key, Object value) {
        set(nameOf(key), value);
    }

    public boolean containsProperty(String name) {
        // a property its type declares, or one this object holds a value of (another object's value adds none to it)
        return values.containsKey(name) || knownName(name) != null || dynamicObjectType.declares(name);
    }

    public boolean containsProperty(IDataEntityProperty property) {
        return containsProperty(nameOf(property));
    }

    /** The names set on this object, in the order set. */
    public java.util.Set<String> keySet() {
        return values.keySet();
    }

    // ---- typed getters ----

    public String getString(Object key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return String.valueOf(v);
    }

    public long getLong(Object key) {
        Object v = unwrap(get(key));
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return new BigDecimal(String.valueOf(v).trim()).longValue();
    }

    public int getInt(Object key) {
        return (int) getLong(key);
    }

    public short getShort(Object key) {
        return (short) getLong(key);
    }

    public double getDouble(Object key) {
        BigDecimal d = getBigDecimal(key);
        return d == null ? 0d : d.doubleValue();
    }

    public BigDecimal getBigDecimal(Object key) {
        Object v = unwrap(get(key));
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        return new BigDecimal(String.valueOf(v).trim());
    }

    public boolean getBoolean(Object key) {
        Object v = get(key);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(Object key) {
        Object v = get(key);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public Timestamp getTimestamp(Object key) {
        Date d = getDate(key);
        return d == null ? null : new Timestamp(d.getTime());
    }

    public DynamicObject getDynamicObject(Object key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(Object key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        String name = nameOf(key);
        DynamicObjectType rowType = null;
        if (name != null && name.indexOf('.') < 0) {
            DynamicProperty p = dynamicObjectType.getProperty(name);
            if (p == null || !p.isCollection()) {
                p = dynamicObjectType.registerCollectionProperty(name, new DynamicObjectType(name));
            }
            rowType = p.getItemType();
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    rows.add((DynamicObject) o);
                }
            }
        }
        if (name != null && name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    public ILocaleString getLocaleString(Object key) {
        Object v = get(key);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue ls = new OrmLocaleValue();
        if (v != null) {
            ls.setLocaleValue(String.valueOf(v));
        }
        return ls;
    }

    private static Object unwrap(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    // ---- entity ----

    public Object getPkValue() {
        return values.containsKey("id") ? values.get("id") : get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return getDataEntityState().getFromDatabase();
    }

    public java.util.BitSet getLastDirty() {
        return new java.util.BitSet();
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    /** A copy of this object: nested objects and entry rows copied too. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(dynamicObjectType);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                        || dynamicObjectType.getProperty(e.getKey()) instanceof kd.bos.entity.property.MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c)
                        : new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(r.copy());
                }
                v = rows;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }
}
