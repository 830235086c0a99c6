/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.OrmLocaleValue;

/** A multi-language text property: its value is an OrmLocaleValue. */
public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty() {
        setPropertyType(OrmLocaleValue.class);
    }

    public DynamicLocaleProperty(String name) {
        super(name, OrmLocaleValue.class, null);
    }
}
