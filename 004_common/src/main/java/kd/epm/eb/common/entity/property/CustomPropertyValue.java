package kd.epm.eb.common.entity.property;

import java.util.List;

public class CustomPropertyValue {

    public void setGlobalOrder(int globalOrder) {
        // GAP: body to write
    }

    public CustomProperty getProp() {
        // GAP: body to write
        return null;
    }

    public void setLongNumber(Object longNumber) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getLongNumber() {
        // GAP: body to write
        return null;
    }

    public List<Long> getId() {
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

    public void setDseq(Object dseq) {
        // GAP: body to write
    }

    public void setProp(Object prop) {
        // GAP: body to write
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Integer getGlobalOrder() {
        // GAP: body to write
        return null;
    }

    public CustomPropertyValue(Long value, String value2, String value3, int value4) {
        // GAP: body to write
    }
}
