/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

/** A column of a table: name and SQL type name. */
public class FieldInfo {

    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    public String getFieldName() {
        return fieldName;
    }
}
