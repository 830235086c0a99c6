package kd.epm.eb.business.billimpexp.col;

public class BaseDataCol {

    public Object getNumberPropText() {
        // GAP: body to write
        return null;
    }

    public Object getNumberProp() {
        // GAP: body to write
        return null;
    }

    public Object getNameProp() {
        // GAP: body to write
        return null;
    }

    public Object getNamePropText() {
        // GAP: body to write
        return null;
    }

    public Object getNumberFormat() {
        // GAP: body to write
        return null;
    }

    public Object getNameFormat() {
        // GAP: body to write
        return null;
    }

    public void setTitle(String name) {
        // GAP: body to write
    }

    public void setCombineQ(boolean combineQ) {
        // GAP: body to write
    }
}
