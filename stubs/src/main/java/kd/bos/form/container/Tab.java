/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.function.Function;

public class Tab {

    public String getCurrentTab() {
        return null;
    }

    public void addTabSelectListener(Object value) {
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

    public void addTabSelectListener(Function function) {
    }

    public void deleteControls(Object value) {
    }

}
