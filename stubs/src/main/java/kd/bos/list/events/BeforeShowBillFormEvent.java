/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

/** A list is about to open its bill form (new, or on a row): the plug-in may set the form's parameters or cancel. */
public class BeforeShowBillFormEvent {

    private final Object source;

    private final BillShowParameter parameter;

    private boolean cancel;

    public BeforeShowBillFormEvent() {
        this(null, null);
    }

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        this.source = source;
        this.parameter = parameter;
    }

    public Object getSource() {
        return source;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
