/** Stand-in for the host platform's class of this name: the listener of control clicks (buttons, labels...). */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
