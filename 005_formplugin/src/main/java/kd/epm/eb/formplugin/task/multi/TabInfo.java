package kd.epm.eb.formplugin.task.multi;

public class TabInfo {

    public TabInfo() {
        // GAP: body to write
    }

    public TabInfo(String value, String tabName) {
        // GAP: body to write
    }

    public TabInfo(String reportTabKey, Object text) {
        // GAP: body to write
    }

    public String getTabKey() {
        // GAP: body to write
        return null;
    }

    public String getTabName() {
        // GAP: body to write
        return null;
    }

    public void putUserObject(String key, Object reportProcess) {
        // GAP: body to write
    }

    public Object getUserObject(String key) {
        // GAP: body to write
        return null;
    }

    public void setUserObjects(Object userObjects) {
        // GAP: body to write
    }

    public void setTabName(Object tabName) {
        // GAP: body to write
    }

    public boolean isSelected() {
        // GAP: body to write
        return false;
    }

    public Object getUserObjects() {
        // GAP: body to write
        return null;
    }
}
