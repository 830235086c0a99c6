/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

/** The status a form or bill is opened in. */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW;

    public int getValue() {
        return ordinal();
    }
}
