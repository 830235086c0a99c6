/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

/** A column of a list's filter: the field it filters and the value it starts with. */
public class FilterColumn {

    private String fieldName;
    private Object defaultValue;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
