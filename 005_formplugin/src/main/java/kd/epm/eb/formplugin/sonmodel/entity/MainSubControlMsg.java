package kd.epm.eb.formplugin.sonmodel.entity;

public class MainSubControlMsg {

    public MainSubControlMsg() {
        // GAP: body to write
    }

    public MainSubControlMsg(Object value) {
        // GAP: body to write
    }

    public MainSubControlMsg(String value) {
        // GAP: body to write
    }
}
