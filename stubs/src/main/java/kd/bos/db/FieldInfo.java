/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

public class FieldInfo {

    public Object getDataType() {
        return null;
    }

    public Object getFieldName() {
        return null;
    }
}
