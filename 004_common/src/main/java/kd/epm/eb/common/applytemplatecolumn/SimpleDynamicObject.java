package kd.epm.eb.common.applytemplatecolumn;

public class SimpleDynamicObject {

    public void addFieldName(Object name) {
        // GAP: body to write
    }

    public void addFieldType(Object typeName) {
        // GAP: body to write
    }

    public void addValue(Object value) {
        // GAP: body to write
    }
}
