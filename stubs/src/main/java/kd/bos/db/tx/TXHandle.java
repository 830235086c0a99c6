/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** An open transaction scope; close() ends it, and the outermost one tells its commit listeners. */
public class TXHandle implements AutoCloseable {

    private static final AtomicLong IDS = new AtomicLong(1);

    private final long id = IDS.getAndIncrement();
    private final String tag;
    private final Propagation propagation;
    private final TXHandle root;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    public TXHandle() {
        this(null, Propagation.REQUIRED, null);
    }

    TXHandle(String tag, Propagation propagation, TXHandle root) {
        this.tag = tag;
        this.propagation = propagation;
        this.root = root;
    }

    TXHandle root() {
        return root == null ? this : root;
    }

    long getId() {
        return id;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    public void markRollback() {
        root().rollback = true;
    }

    public void setRollback(boolean rollback) {
        root().rollback = rollback;
    }

    public boolean isRollback() {
        return root().rollback;
    }

    /**
     * The body is empty in this stub, so nothing is written or undone here and only close() tells
     * the listeners; the host's handle commits its transaction here.
     */
    public void commit() {
    }

    public String getTag() {
        return tag;
    }

    public Propagation getPropagation() {
        return propagation;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (root == null) {
            for (CommitListener l : listeners) {
                if (rollback) {
                    l.onRollbacked();
                }
                l.onEnded(rollback);
            }
            listeners.clear();
        }
    }
}
