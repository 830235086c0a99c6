/*
 * A serializable value object for one status tab, built from a key of any type whose string form
 * becomes the id, with the other fields as plain state that callers set and read. Because equality
 * and hash use the id alone, a hash set holds at most one entry per id, whatever caption or status
 * it carries.
 */
package kd.epm.eb.formplugin.customstatustab;

import java.io.Serializable;
import java.util.Objects;

/**
 * One tab of the status tab control: id (the key of the report tab), caption, the status shown on
 * the tab (name and background color) and whether the tab can be closed.
 * <p>
 * Two tabs are equal when their ids are equal.
 */
public class CustomStatusTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabId;
    private String tabName;
    private String tabStatusName;
    private String tabStatusBackColor;
    private boolean closable;

    public CustomStatusTab() {
    }

    /**
     * Delegates with a null status name and a null status color.
     */
    public CustomStatusTab(Object tabKey, String tabName, boolean value) {
        this(tabKey, tabName, null, null, value);
    }

    public CustomStatusTab(Object tabKey, String tabName, String statusName, String statusColor, boolean value) {
        // String.valueOf would turn a null key into the text "null", so null is kept as null here;
        // a numeric key such as 1001L becomes the id "1001".
        this.tabId = tabKey == null ? null : String.valueOf(tabKey);
        this.tabName = tabName;
        this.tabStatusName = statusName;
        this.tabStatusBackColor = statusColor;
        this.closable = value;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabStatusName() {
        return tabStatusName;
    }

    public void setTabStatusName(String tabStatusName) {
        this.tabStatusName = tabStatusName;
    }

    public String getTabStatusBackColor() {
        return tabStatusBackColor;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        this.tabStatusBackColor = tabStatusBackColor;
    }

    public boolean isClosable() {
        return closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain tab, even when the ids match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(tabId, ((CustomStatusTab) o).tabId);
    }

    @Override
    public int hashCode() {
        // Hashes only the id to stay consistent with equals; a null id hashes to 0.
        return Objects.hashCode(tabId);
    }

    @Override
    public String toString() {
        return "CustomStatusTab{tabId='" + tabId + "', tabName='" + tabName + "', tabStatusName='" + tabStatusName
                + "', tabStatusBackColor='" + tabStatusBackColor + "', closable=" + closable + '}';
    }
}
