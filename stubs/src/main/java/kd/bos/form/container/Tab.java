/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

/** A tab: its key and the page shown. */
public class Tab extends Container {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
    }

    public void activeTab(String value) {
        currentTab = value;
    }

    public void addItemClickListener(Object reportListPlugin) {
    }

    public void selectTab(String value) {
        currentTab = value;
    }

    public void deleteControls(Object value) {
    }

}
