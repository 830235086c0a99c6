package kd.epm.eb.formplugin.custominterface;

public class EpmCustomInterface {

    public Boolean isCheckOrg() {
        // GAP: body to write
        return null;
    }
}
