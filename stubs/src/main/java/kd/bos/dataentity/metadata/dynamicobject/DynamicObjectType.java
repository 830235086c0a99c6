/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    public DynamicObjectType() {
    }

    public DynamicObjectType(String f7key) {
    }

    public void setAlias(Object alias) {
    }

    public Object getAlias() {
        return null;
    }

    public void setDbIgnore(Object dbIgnore) {
    }

    public void setDBRouteKey(Object dbRouteKey) {
    }

    public Object getDBRouteKey() {
        return null;
    }

    public void setExtendName(String basedataEntity) {
    }

    public void registerSimpleProperty(DynamicSimpleProperty pkProp) {
    }

    public void addProperty(Object value) {
    }

    public DynamicProperty getProperty(String metaName) {
        return null;
    }

    public Object getProperties() {
        return null;
    }

    public String getName() {
        return null;
    }
}
