/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transaction scopes per thread. Nothing is rolled back in the stores here; the scopes only tell the
 * commit listeners when the outermost transaction ends and whether it was marked for rollback.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    static void push(TXHandle handle) {
        STACK.get().push(handle);
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }

    private static TXHandle open(String tag, Propagation propagation) {
        Deque<TXHandle> stack = STACK.get();
        TXHandle outer = stack.peek();
        boolean join = propagation == Propagation.REQUIRED && outer != null && outer.getPropagation() != Propagation.NOT_SUPPORTED;
        TXHandle h = new TXHandle(tag, propagation, join ? outer.root() : null);
        push(h);
        return h;
    }

    public static TXHandle required() {
        return open(null, Propagation.REQUIRED);
    }

    public static TXHandle required(String tag) {
        return open(tag, Propagation.REQUIRED);
    }

    public static TXHandle requiresNew() {
        return open(null, Propagation.REQUIRES_NEW);
    }

    public static TXHandle requiresNew(String tag) {
        return open(tag, Propagation.REQUIRES_NEW);
    }

    public static TXHandle notSupported() {
        return open(null, Propagation.NOT_SUPPORTED);
    }

    public static TXHandle notSupported(String tag) {
        return open(tag, Propagation.NOT_SUPPORTED);
    }

    /** The listener hears the end of the current transaction; with none open, it hears it at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = STACK.get().peek();
        if (current == null || current.getPropagation() == Propagation.NOT_SUPPORTED) {
            listener.onEnded(false);
        } else {
            current.root().addListener(listener);
        }
    }

    public static TXContext __getTXContext() {
        TXHandle current = STACK.get().peek();
        return new TXContext(current == null ? null : current.root().getId());
    }
}
