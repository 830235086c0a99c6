/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class HyperLinkClickEvent {

    public String getFieldName() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }

    public Object getSource() {
        return null;
    }
}
