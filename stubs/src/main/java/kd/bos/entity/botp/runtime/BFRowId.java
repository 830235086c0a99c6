/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.botp.runtime;

public class BFRowId {

    public Long getBillId() {
        return null;
    }

    public Long getTableId() {
        return null;
    }
}
