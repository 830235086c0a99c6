/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.List;
import kd.bos.form.control.Control;

public class FormRoot extends Container {

    public List<Control> getItems() {
        return null;
    }
}
