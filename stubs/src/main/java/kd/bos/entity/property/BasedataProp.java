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

    private LongProp refIdProp;
    private String numberProp;
    private String displayProp;
    public void setRefIdProp(LongProp idprop) {
        this.refIdProp = idprop;
    }

    /**
     * Ignored in this stub, while the platform's class stores this name.
     */
    public void setRefIdPropName(Object name) {
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public Object getRefIdProp() {
        return refIdProp;
    }

    public IDataEntityProperty getNumbProp() {
        return getItemType() == null || numberProp == null ? null : getItemType().getProperty(numberProp);
    }

    public IDataEntityProperty getDispProp() {
        return getItemType() == null || displayProp == null ? null : getItemType().getProperty(displayProp);
    }

    public String getNumberProp() {
        return numberProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    /**
     * Always false here, while the platform's class reports the field's must-input setting.
     */
    public boolean isMustInput() {
        return false;
    }
}
