/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The controls it holds. */
    public List<Control> getItems() {
        return items;
    }

    public void addControls(List list) {
        items.addAll(list);
    }

}
