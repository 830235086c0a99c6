package kd.epm.eb.business.rpa.entity;

public class RpaScheme {

    public CharSequence getRpaProcess() {
        // GAP: body to write
        return null;
    }

    public Object getRpaRobot() {
        // GAP: body to write
        return null;
    }

    public Object getFileType() {
        // GAP: body to write
        return null;
    }
}
