/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.container.Tab;

/** A tab page selected: the tab (source) and the page's key. */
public class TabSelectEvent extends EventObject {

    private final String tabKey;

    public TabSelectEvent(Tab tab, String value) {
        this((Object) tab, value);
    }

    public TabSelectEvent(Object value, String tabKey) {
        super(value == null ? new Object() : value);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
