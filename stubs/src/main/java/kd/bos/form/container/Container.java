/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.List;
import kd.bos.form.IFormView;

public class Container {

    public Object getKey() {
        return null;
    }

    public Object getItems() {
        return null;
    }

    public void addControls(List list) {
    }

    public Object getModel() {
        return null;
    }

    public IFormView getView() {
        return null;
    }
}
