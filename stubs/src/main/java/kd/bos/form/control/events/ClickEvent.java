/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

public class ClickEvent extends java.util.EventObject {

    private static final Object NO_SOURCE = new Object();

    public ClickEvent() {
        super(NO_SOURCE);
    }

    public ClickEvent(Object source) {
        super(source == null ? NO_SOURCE : source);
    }
}
