package kd.epm.eb.business.analysiscanvas.model;

public class CompareData {

    public void setFieldKey(Object fieldKey) {
        // GAP: body to write
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public void setColor(Object color) {
        // GAP: body to write
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public Object getColor() {
        // GAP: body to write
        return null;
    }
}
