/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {

    public DcJsonSerializer() {
    }

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
    }

    public String serializeToString(Object dynaObj, Object value) {
        return null;
    }

    public Object deserializeFromString(String bizDataJson, Object value) {
        return null;
    }
}
