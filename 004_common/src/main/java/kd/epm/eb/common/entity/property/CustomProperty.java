package kd.epm.eb.common.entity.property;

import java.util.Map;

public class CustomProperty {

    public String getDimId() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public void setId(Object id) {
        // GAP: body to write
    }

    public void setNumber(Object number) {
        // GAP: body to write
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setDimId(Object dimId) {
        // GAP: body to write
    }

    public void setVersion(Object version) {
        // GAP: body to write
    }

    public void setDseq(Object dseq) {
        // GAP: body to write
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public CustomProperty(Long value, String value2, String value3, int value4) {
        // GAP: body to write
    }

    public Map<String, CustomPropertyValue> getValues() {
        // GAP: body to write
        return null;
    }
}
