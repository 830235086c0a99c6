/*
 * Keeps tabs keyed by tab key in insertion order. Selection is tracked through each tab's selected
 * flag rather than a separate field. Adding a tab with an existing key replaces it but keeps its
 * original position, and tabs with a null key are ignored.
 */
package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多页签（一个报表一个页签）的管理：按打开顺序保存页签，记录选中的页签。
 * 序列化后放在页面缓存中，跨请求保持。
 */
public class TabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, TabInfo> tabs = new LinkedHashMap<>(16);

    public void addTabInfo(TabInfo tabInfo) {
        if (tabInfo != null && tabInfo.getTabKey() != null) {
            tabs.put(tabInfo.getTabKey(), tabInfo);
        }
    }

    public TabInfo searchTab(String tabKey) {
        // A null key gives null without touching the map.
        return tabKey == null ? null : tabs.get(tabKey);
    }

    /**
     * 关闭页签；关闭的是选中页签时不再有选中页签
     */
    public void releaseTabByKey(String tabKey) {
        // Removing an unknown or null key does nothing.
        tabs.remove(tabKey);
    }

    public Iterator<TabInfo> iterator() {
        return tabs.values().iterator();
    }

    public List<TabInfo> getTabs() {
        // Returns a copy, so callers can't change the tab set through it; by contrast, remove on
        // iterator() deletes from the map.
        return new ArrayList<>(tabs.values());
    }

    public int getTabCount() {
        return tabs.size();
    }

    public TabInfo getFirstTabInfo() {
        return tabs.isEmpty() ? null : tabs.values().iterator().next();
    }

    /**
     * 选中一个页签，其余页签取消选中；页签不存在时都不选中
     */
    public void setSelectTabInfo(String tabKey) {
        for (TabInfo tab : tabs.values()) {
            // Relies on every stored tab having a non-null key, which addTabInfo ensures.
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
    }

    public TabInfo getSelectedTabInfo() {
        // Gives the first selected tab in insertion order, or null. More than one tab can be
        // selected if flags are set directly on the tabs.
        for (TabInfo tab : tabs.values()) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }
}
