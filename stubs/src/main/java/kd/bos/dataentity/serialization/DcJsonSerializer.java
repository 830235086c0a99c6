/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.util.JSONUtils;

/**
 * A data entity as JSON: its values by name (a referenced entity as an object, an entry as a list of rows, a
 * multi-language text as its text), read back as an entity of the binder's type.
 */
public class DcJsonSerializer {

    private DynamicObjectType type;

    public DcJsonSerializer() {
    }

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.type = binder == null ? null : binder.type;
    }

    /**
     * This stub ignores the flag: plain always writes a multi-language text as its one current
     * text, whereas the platform can write the text in every language when the flag is set.
     */
    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
    }

    public String serializeToString(Object dynaObj, Object value) {
        return JSONUtils.toJson(plain(dynaObj), null);
    }

    public Object deserializeFromString(String bizDataJson, Object value) {
        if (bizDataJson == null || bizDataJson.isEmpty()) {
            return null;
        }
        Object json;
        try {
            json = JSONUtils.fromJson(bizDataJson, Object.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return json instanceof Map ? toObject(type, (Map<?, ?>) json) : null;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String name : ((DynamicObject) v).keySet()) {
                values.put(name, plain(((DynamicObject) v).get(name)));
            }
            return values;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(plain(row));
            }
            return rows;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static DynamicObject toObject(DynamicObjectType t, Map<?, ?> values) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String name = String.valueOf(e.getKey());
            Object v = e.getValue();
            DynamicProperty p = t == null ? null : t.getProperty(name);
            if (v instanceof List && p != null && p.isCollection()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                for (Object row : (List<?>) v) {
                    rows.add(toObject(p.getItemType(), (Map<?, ?>) row));
                }
            } else if (v instanceof Map) {
                o.set(name, toObject(p == null ? null : p.getComplexType(), (Map<?, ?>) v));
            } else {
                o.set(name, value(p == null ? null : p.getPropertyType(), v));
            }
        }
        return o;
    }

    /** A JSON number as the property's type (a whole number of an undeclared one as a long). */
    private static Object value(Class<?> type, Object v) {
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        if (type == Date.class) {
            return new Date(n.longValue());
        }
        if (type == Integer.class || type == int.class) {
            return n.intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(n.toString());
        }
        return v instanceof Integer ? (Object) n.longValue() : v;
    }
}
