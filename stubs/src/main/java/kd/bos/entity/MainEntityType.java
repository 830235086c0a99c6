/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType implements IDataEntityType {

    public void addProperty(Object basedataProp) {
    }

    public DataEntityPropertyCollection getProperties() {
        return null;
    }

    public IDataEntityType getParent() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Map<String, EntityType> getAllEntities() {
        return null;
    }

    public Object getDisplayName() {
        return null;
    }

    public String getAppId() {
        return null;
    }

    public Object getAllFields() {
        return null;
    }

    public String getMainOrg() {
        return null;
    }
}
