/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.form.control.Control;

import java.util.List;

public class F7SelectedList extends Control {

    public void addF7SelectedListRemoveListener(Object value) {
    }

    public void addF7SelectedListRemoveAllListener(Object value) {
    }

    public void addItems(List list) {
    }

    public void removeAllItems() {
    }
}
