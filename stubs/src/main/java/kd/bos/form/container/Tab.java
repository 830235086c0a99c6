/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    public String getCurrentTab() {
        return null;
    }

    public void addTabSelectListener(TabSelectListener listener) {
    }

    public void activeTab(String value) {
    }

    public void addItemClickListener(Object reportListPlugin) {
    }

    public void selectTab(String value) {
    }

    public String getKey() {
        return null;
    }

    public void deleteControls(Object value) {
    }

}
