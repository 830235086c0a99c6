package kd.epm.eb.control.eums;

public enum ControlTypeEnum {
    OCCUPATION, EXECUTE, NOTCONTROL;

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public static ControlTypeEnum valueOfNumber(String value) {
        // GAP: body to write
        return null;
    }

    public Object getIndex() {
        // GAP: body to write
        return null;
    }

    public String getAlias() {
        // GAP: body to write
        return null;
    }
}
