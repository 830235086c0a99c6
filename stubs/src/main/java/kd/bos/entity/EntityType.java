/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (the head or an entry) of a form's data: a DynamicObjectType whose properties are its fields. */
public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }

    public void createPropIndexs() {
    }
}
