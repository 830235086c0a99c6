package kd.epm.eb.formplugin.task.multi;

import java.util.Iterator;
import java.util.List;

public class TabManager {

    public void releaseTabByKey(String k) {
        // GAP: body to write
    }

    public Iterator<TabInfo> iterator() {
        // GAP: body to write
        return null;
    }

    public TabInfo getFirstTabInfo() {
        // GAP: body to write
        return null;
    }

    public void setSelectTabInfo(Object tabKey) {
        // GAP: body to write
    }

    public int getTabCount() {
        // GAP: body to write
        return 0;
    }

    public TabInfo searchTab(Object tabKey) {
        // GAP: body to write
        return null;
    }

    public void addTabInfo(Object value) {
        // GAP: body to write
    }

    public TabInfo getSelectedTabInfo() {
        // GAP: body to write
        return null;
    }

    public List<TabInfo> getTabs() {
        // GAP: body to write
        return null;
    }
}
