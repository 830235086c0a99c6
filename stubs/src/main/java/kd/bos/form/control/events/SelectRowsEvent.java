/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;

/** A grid's selection changed: the rows selected before and after. */
public class SelectRowsEvent {

    private final Object source;
    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    public SelectRowsEvent(Object source, List<Integer> oldRows, List<Integer> newRows) {
        this.source = source;
        this.oldRows = oldRows;
        this.newRows = newRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public Object getSource() {
        return source;
    }
}
