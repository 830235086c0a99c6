/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class RowClickEvent {

    private final Object source;
    private final int row;

    public int getRow() {
        return row;
    }

    public Object getSource() {
        return source;
    }

    public RowClickEvent(Object source, int row) {
        this.source = source;
        this.row = row;
    }
}
