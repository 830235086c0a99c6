/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

public class OperationStatus {
    public static final String ADDNEW = "ADDNEW";

    public static final String VIEW = "VIEW";

    public static final OperationStatus EDIT = null;

    public Object getValue() {
        return null;
    }
}
