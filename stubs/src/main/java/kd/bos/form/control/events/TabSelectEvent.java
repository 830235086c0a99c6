/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.form.container.Tab;

public class TabSelectEvent {

    public String getTabKey() {
        return null;
    }

    public TabSelectEvent(Tab tab, String value) {
    }

    public TabSelectEvent(Object value, String tabKey) {
    }

    public Object getSource() {
        return null;
    }
}
