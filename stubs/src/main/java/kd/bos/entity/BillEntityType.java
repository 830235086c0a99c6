/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public String getBillNo() {
        return null;
    }
}
