package kd.epm.eb.olap.api.metadata;

public class IKDCell {

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public Object getMeta() {
        // GAP: body to write
        return null;
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public String getKey() {
        // GAP: body to write
        return null;
    }

    public boolean getDetail() {
        // GAP: body to write
        return false;
    }
}
