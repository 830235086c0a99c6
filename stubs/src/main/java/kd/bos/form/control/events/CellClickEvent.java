/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class CellClickEvent {

    public String getFieldKey() {
        return null;
    }

    public void getRow() {
    }

    public Object getSource() {
        return null;
    }

    public CellClickEvent(Object value, int value2, String value3) {
    }
}
