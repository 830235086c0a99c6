/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;

/** The root of a form's controls: the controls the form holds. */
public class FormRoot extends Container {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
