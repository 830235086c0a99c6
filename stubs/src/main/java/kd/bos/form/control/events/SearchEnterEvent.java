/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class SearchEnterEvent {

    public String getText() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
