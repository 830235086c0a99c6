/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    public List<Control> getItems() {
        return new ArrayList<>();
    }

    public void addControls(List list) {
    }

}
