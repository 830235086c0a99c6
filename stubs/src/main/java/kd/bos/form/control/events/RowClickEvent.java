/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class RowClickEvent {

    public int getRow() {
        return 0;
    }

    public Object getSource() {
        return null;
    }

    public RowClickEvent(Object value, int value2) {
    }
}
