/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;

public class SimpleFilterRow {

    private String fieldName;
    private java.util.List<FilterValue> value;
    public String getFieldName() {
        return fieldName;
    }

    public java.util.List<FilterValue> getBaseDataIds() {
        return null;
    }

    public java.util.List<FilterValue> getValue() {
        return value;
    }

    public SimpleFilterRow(String beforeMark, String compareTypeId, String field, String afterMark, String logic, ArrayList arrayList) {
        this.fieldName = field;
        this.value = arrayList;
    }
}
