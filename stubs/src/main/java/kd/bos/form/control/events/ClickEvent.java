/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

public class ClickEvent {

    public ClickEvent() {
    }

    public ClickEvent(AttachmentPanel attachmentPanel) {
    }

    public ClickEvent(Control designerOk) {
    }
}
