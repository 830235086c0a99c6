/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent {

    public BillShowParameter getParameter() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }
}
