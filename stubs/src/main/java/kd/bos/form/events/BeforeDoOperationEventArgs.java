/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {
    public Object cancel;

    public Object getSource() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }

    public void setCancelMessage(String cancelMessage) {
    }

    public ListSelectedRowCollection getListSelectedData() {
        return null;
    }
}
