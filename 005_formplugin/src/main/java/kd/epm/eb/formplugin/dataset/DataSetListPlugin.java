package kd.epm.eb.formplugin.dataset;

public class DataSetListPlugin {

    public void refreshMembers() {
        // GAP: body to write
    }

    public void clearCache() {
        // GAP: body to write
    }

    public void setTab(boolean tab) {
        // GAP: body to write
    }
}
