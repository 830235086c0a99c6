/*
 * Holds one OLAP transaction level: the platform context it is bound to, the level it replaced,
 * and a counter of nested suspensions.
 */
package kd.epm.eb.olap.transaction;

import kd.bos.db.tx.TXContext;

public class OlapTXContext {
    private TXContext bosContext;
    private OlapTXContext parent;
    private int suspendCount;

    public OlapTXContext(TXContext bosContext, OlapTXContext parent) {
        this.bosContext = bosContext;
        this.parent = parent;
    }

    public OlapTXContext getParent() {
        return parent;
    }

    public boolean isSuspend() {
        return suspendCount != 0;
    }

    public TXContext getBosContext() {
        return bosContext;
    }

    public void suspend() {
        suspendCount++;
    }

    /**
     * Resumes one level and returns true once fully resumed; after two suspends the first call
     * returns false and the second true, and a call on an unsuspended context returns true with no
     * change.
     */
    public boolean unSuspend() {
        if (!isSuspend()) {
            return true;
        }
        suspendCount--;
        return !isSuspend();
    }

    public Long getTrxId() {
        return bosContext.id();
    }
}
