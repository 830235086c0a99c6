package kd.epm.eb.control.eums;

public enum ControlResultEnum {
    BEYOND, DONTCONTROL, PASS;

    public Object getNumber() {
        // GAP: body to write
        return null;
    }
}
