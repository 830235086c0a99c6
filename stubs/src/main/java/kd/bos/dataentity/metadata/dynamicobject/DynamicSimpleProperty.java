/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String fieldName, Class clazz, Object value) {
    }

    public void setName(String pkName) {
    }

    public void setPrimaryKey(boolean primaryKey) {
    }

    public void setAlias(String alias) {
    }
}
