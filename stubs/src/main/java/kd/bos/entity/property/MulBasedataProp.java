/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private String baseEntityId;

    public MulBasedataProp() {
        setCollection(true);
    }

    public MulBasedataProp(String f7key, DynamicObjectType multiSelcType) {
        setName(f7key);
        setItemType(multiSelcType);
        setCollection(true);
    }

    public void setBaseEntityId(String basedataEntity) {
        this.baseEntityId = basedataEntity;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /**
     * This stub drops the display property, while the platform's class keeps it for the field.
     */
    public void setDisplayProp(String displayProp) {
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType() != null ? getItemType() : new DynamicObjectType();
    }

    public Object getRefBaseProp() {
        return null;
    }
}
