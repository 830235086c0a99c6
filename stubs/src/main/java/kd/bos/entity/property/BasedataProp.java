/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends DynamicProperty {

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setName(String name) {
    }

    public void setComplexType(Object complexType) {
    }

    public void setBaseEntityId(String basedataEntity) {
    }

    public void setRefIdProp(LongProp idprop) {
    }

    public void setRefIdPropName(Object name) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setNumberProp(String numberProp) {
    }

    public void setAlias(String alias) {
    }

    public Object getName() {
        return null;
    }

    public Object getAlias() {
        return null;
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
}
