package kd.epm.eb.formplugin.approveBill;

public class ApproveBillEditPlugin {

    public String getPluginName() {
        // GAP: body to write
        return null;
    }
}
