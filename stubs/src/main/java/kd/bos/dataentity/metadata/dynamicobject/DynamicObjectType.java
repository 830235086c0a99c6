/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of a DynamicObject: its name (the entity name) and properties by name. A value set under a
 * name the type does not know yet adds a property of that name.
 */
public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String extendName;
    private String dbRouteKey;
    private boolean dbIgnore;
    private IDataEntityType parent;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();
    /** The properties added for a name first met in a set(name, value), not declared by the type. */
    private final java.util.Set<String> setOnly = new java.util.HashSet<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** A shallow copy: the copy shares this type's properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAlias(Object alias) {
        this.alias = alias == null ? null : String.valueOf(alias);
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(Object dbRouteKey) {
        this.dbRouteKey = dbRouteKey == null ? null : String.valueOf(dbRouteKey);
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(Object dbIgnore) {
        this.dbIgnore = Boolean.TRUE.equals(dbIgnore);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public void addProperty(Object property) {
        if (property instanceof IDataEntityProperty) {
            IDataEntityProperty p = (IDataEntityProperty) property;
            IDataEntityProperty old = properties.get(p.getName());
            if (old != null) {
                properties.remove(old);
            }
            if (p instanceof DynamicProperty) {
                ((DynamicProperty) p).setParent(this);
                ((DynamicProperty) p).setOrdinal(properties.size());
            }
            properties.add(p);
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, propertyType, defaultValue);
        addProperty(p);
        return p;
    }

    /** A collection property (entry): rows of the given type. */
    public DynamicProperty registerCollectionProperty(String name, DynamicObjectType itemType) {
        DynamicProperty p = new DynamicProperty(name, DynamicObjectCollection.class, null);
        p.setCollection(true);
        p.setItemType(itemType);
        itemType.setParent(this);
        addProperty(p);
        return p;
    }

    /** Adds a property for a name first met in a set(name, value). */
    public void ensureProperty(String name, Object value) {
        if (name == null || name.indexOf('.') >= 0 || properties.get(name) != null) {
            return;
        }
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            p = new DynamicProperty(name, DynamicObjectCollection.class, null);
            p.setCollection(true);
            p.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
        } else {
            p = new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null);
            if ("id".equals(name)) {
                ((DynamicSimpleProperty) p).setPrimaryKey(true);
            }
        }
        addProperty(p);
        setOnly.add(name);
    }

    /** Whether the type declares the property (not only holds it because an object of the type was set a value of it). */
    public boolean declares(String name) {
        return getProperty(name) != null && !setOnly.contains(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
