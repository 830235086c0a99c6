/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.bill;

public class BillView {

    public Object getFormShowParameter() {
        return null;
    }
}
