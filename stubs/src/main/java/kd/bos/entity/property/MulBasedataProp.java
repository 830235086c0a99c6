/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp() {
    }

    public MulBasedataProp(String f7key, DynamicObjectType multiSelcType) {
    }

    public void setName(String f7key) {
    }

    public void setBaseEntityId(String basedataEntity) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public Object getDynamicCollectionItemPropertyType() {
        return null;
    }

    public Object getItemType() {
        return null;
    }

    public Object getRefBaseProp() {
        return null;
    }
}
