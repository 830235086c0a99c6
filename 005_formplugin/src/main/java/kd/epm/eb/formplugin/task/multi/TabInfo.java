/*
 * Describes one tab of a multi-tab page: its key, name, selection flag and a string-keyed map of
 * extra values. The key is set only through the constructor. setUserObjects swaps a null map for
 * an empty one, so the map field is never null.
 */
package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 多页签中的一个页签：页签标识、名称、是否选中，以及页签上挂的业务数据（如报表实例 id、组织编码）。
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setter exists, so the key can't change after construction; TabManager uses it as its map
     * key.
     */
    private String tabKey;

    private String tabName;

    private boolean selected;

    private Map<String, Object> userObjects = new HashMap<>(8);

    /**
     * Leaves key and name null; TabManager ignores a tab whose key is null.
     */
    public TabInfo() {
    }

    public TabInfo(String tabKey, String tabName) {
        this.tabKey = tabKey;
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void putUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect this tab.
     */
    public Map<String, Object> getUserObjects() {
        return userObjects;
    }

    public void setUserObjects(Map<String, Object> userObjects) {
        this.userObjects = userObjects == null ? new HashMap<>(8) : userObjects;
    }
}
