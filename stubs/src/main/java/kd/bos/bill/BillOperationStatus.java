/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT;

    public int getValue() {
        return ordinal();
    }
}
