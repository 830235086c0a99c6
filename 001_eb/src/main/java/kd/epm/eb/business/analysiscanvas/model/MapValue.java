package kd.epm.eb.business.analysiscanvas.model;

public class MapValue {

    public Object getMember() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public void setMemberName(String name) {
        // GAP: body to write
    }
}
