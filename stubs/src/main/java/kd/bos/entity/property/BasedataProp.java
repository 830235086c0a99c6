/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends DynamicProperty {

    public void setComplexType(Object complexType) {
        if (complexType instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) {
            setItemType((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) complexType);
        }
    }

    private String baseEntityId;

    public void setBaseEntityId(String basedataEntity) {
        this.baseEntityId = basedataEntity;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setRefIdProp(LongProp idprop) {
    }

    public void setRefIdPropName(Object name) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setNumberProp(String numberProp) {
    }

    public Object getRefIdProp() {
        return null;
    }

    public IDataEntityProperty getNumbProp() {
        return null;
    }

    public IDataEntityProperty getDispProp() {
        return null;
    }

    public String getNumberProp() {
        return null;
    }

    public String getDisplayProp() {
        return null;
    }

    public boolean isMustInput() {
        return false;
    }
}
