package kd.epm.eb.common.dimension.property;

import java.util.List;

public class PropertyObj {

    public PropertyObj(Long value, String value2, String value3) {
        // GAP: body to write
    }

    public void setDseq(int dseq) {
        // GAP: body to write
    }

    public void setPropertyValueEntries(List propertyValueEntries) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getPropertyValueEntries() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setNumber(Object number) {
        // GAP: body to write
    }
}
