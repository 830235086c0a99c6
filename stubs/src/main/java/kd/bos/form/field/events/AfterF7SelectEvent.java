/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent {

    public Object getSource() {
        return null;
    }

    public int getCurrentRowIndex() {
        return 0;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return null;
    }

    public Object getInputValue() {
        return null;
    }

    public ListSelectedRow getListSelectedRow() {
        return null;
    }
}
