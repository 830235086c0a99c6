package kd.epm.eb.formplugin.customstatustab;

public class CustomStatusTab {

    public CustomStatusTab() {
        // GAP: body to write
    }

    public CustomStatusTab(Object tabKey, String tabName, boolean value) {
        // GAP: body to write
    }

    public CustomStatusTab(Object tabKey, String tabName, String statusName, String statusColor, boolean value) {
        // GAP: body to write
    }

    public Object getTabName() {
        // GAP: body to write
        return null;
    }

    public void setTabStatusName(String tabStatusName) {
        // GAP: body to write
    }

    public Object getTabId() {
        // GAP: body to write
        return null;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        // GAP: body to write
    }
}
