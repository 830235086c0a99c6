package kd.epm.eb.common.dimension.property;

public class PropertyMemObj {

    public PropertyMemObj() {
        // GAP: body to write
    }

    public PropertyMemObj(Long value, String value2, String value3, int value4) {
        // GAP: body to write
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }
}
