package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public class CasePageCache {

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public Object getBtnKey() {
        // GAP: body to write
        return null;
    }
}
