/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

/** A tab: its key, the page shown, and the listeners that hear a page selected. */
public class Tab extends Container {

    private String currentTab;
    private final java.util.List<TabSelectListener> listeners = new java.util.ArrayList<>();

    public String getCurrentTab() {
        return currentTab;
    }

    /** The page shown when the form opens, as the form's metadata declares it. */
    public void setCurrentTab(String page) {
        currentTab = page;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects a page: it is shown, and the listeners hear of it. */
    public void tabSelected(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey));
        }
    }

    /** The start's hook: a page activated by code is selected by the client after the request, its listeners hearing of it. */
    public static java.util.function.BiConsumer<Tab, String> activated;

    /** Code activates a page: it is shown, and when it was not shown before, the client selects it (the start raises tabSelected). */
    public void activeTab(String value) {
        boolean other = !java.util.Objects.equals(currentTab, value);
        currentTab = value;
        if (other && activated != null) {
            activated.accept(this, value);
        }
    }

    public void addItemClickListener(Object reportListPlugin) {
    }

    public void selectTab(String value) {
        currentTab = value;
    }

    public void deleteControls(Object value) {
    }

}
