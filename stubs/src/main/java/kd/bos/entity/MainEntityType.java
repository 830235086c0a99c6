/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The type of a form's or base data's main entity: fields, and the entry entities by name. */
public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and its entries (by name). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isCollection()
                    && ((DynamicProperty) p).getItemType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) ((DynamicProperty) p).getItemType());
            }
        }
        return all;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            if (t == this) {
                fields.putAll(getFields());
            } else {
                fields.putAll(t.getFields());
            }
        }
        return fields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** A field of this entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }
}
