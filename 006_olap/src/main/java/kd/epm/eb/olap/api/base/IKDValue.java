package kd.epm.eb.olap.api.base;

public class IKDValue {

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public boolean isString() {
        // GAP: body to write
        return false;
    }

    public String getString() {
        // GAP: body to write
        return null;
    }

    public boolean isDate() {
        // GAP: body to write
        return false;
    }
}
