package kd.epm.eb.formplugin.control.controlprocess.replace;

public class SimpleObject {

    public SimpleObject() {
        // GAP: body to write
    }

    public SimpleObject(Long value, String value2, String value3) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }
}
