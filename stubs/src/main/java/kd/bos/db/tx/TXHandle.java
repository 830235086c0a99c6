/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    public void close() {
    }

    public String getTag() {
        return null;
    }

    public Propagation getPropagation() {
        return null;
    }

    public boolean isRollback() {
        return false;
    }

    public void commit() {
    }
}
