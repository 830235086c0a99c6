/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;

public class SelectRowsEvent {

    public List<Integer> getNewRows() {
        return null;
    }

    public List<Integer> getOldRows() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
