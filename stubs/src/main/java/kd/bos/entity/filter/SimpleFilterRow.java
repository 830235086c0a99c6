/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;

public class SimpleFilterRow {

    public String getFieldName() {
        return null;
    }

    public java.util.List<FilterValue> getBaseDataIds() {
        return null;
    }

    public java.util.List<FilterValue> getValue() {
        return null;
    }

    public SimpleFilterRow(String value, String compareTypeId, String field, String value2, String value3, ArrayList arrayList) {
    }
}
