package kd.epm.eb.common.pojo;

public class ComboItemPojo {

    public String getNameString() {
        // GAP: body to write
        return null;
    }

    public String getValueString() {
        // GAP: body to write
        return null;
    }

    public void setNameString(String nameString) {
        // GAP: body to write
    }

    public void setValueString(Object valueString) {
        // GAP: body to write
    }
}
