/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source == null ? new Object() : source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }

}
