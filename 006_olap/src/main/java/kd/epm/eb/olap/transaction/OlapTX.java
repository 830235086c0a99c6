/*
 * Keeps a per-thread stack of OLAP transaction contexts on top of the platform TX transactions.
 * required and requiredNew open a platform transaction and, when needed, push a new context whose
 * parent is the previous one. Each pushed context gets a commit listener that pops it when the
 * platform transaction ends. notSupported suspends the current context instead, and the handle's
 * close resumes it through doEnd. getEnableTrxId exposes the id only while the context is active
 * and bound to the live platform context.
 */
package kd.epm.eb.olap.transaction;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXContext;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.utils.IDUtils;

public class OlapTX {
    /**
     * Top of this thread's context stack; earlier levels are reached through each context's parent
     * link.
     */
    private static final ThreadLocal<OlapTXContext> tx_holder = new ThreadLocal<>();

    public static OlapTXHandle required(String tag) {
        TXHandle txHandle = TX.required(tag);
        return newRequired(txHandle);
    }

    public static OlapTXHandle requiredNew(String tag) {
        TXHandle requiredNew = TX.requiresNew(tag);
        return newRequired(requiredNew);
    }

    private static OlapTXHandle newRequired(TXHandle requiredNew) {
        OlapTXHandle olapTXHandle = new OlapTXHandle(requiredNew);
        TXContext currentBosContext = getCurrentBosContext();
        OlapTXContext currentContext = getCurrentContext();
        // A context is pushed only when none exists or its id differs from the current platform
        // transaction id, so a nested required that joins the same transaction reuses the existing
        // context and adds no second listener.
        if (currentContext == null
                || !IDUtils.equals(currentContext.getTrxId(), currentBosContext.id())) {
            OlapTXContext newContext = new OlapTXContext(currentBosContext, currentContext);
            tx_holder.set(newContext);
            // 添加回滚处理器
            TX.addCommitListener(new OlapTransactionHandler(newContext));
        }
        return olapTXHandle;
    }

    /**
     * The platform transaction is opened before the current context is suspended, and the returned
     * handle undoes this suspension on close.
     */
    public static OlapTXHandle notSupported(String tag) {
        TXHandle required = TX.notSupported(tag);
        OlapTXHandle olapTXHandle = new OlapTXHandle(required);
        // 挂起事务
        OlapTXContext currentContext = getCurrentContext();
        if (currentContext != null) {
            currentContext.suspend();
        }
        return olapTXHandle;
    }

    public static OlapTXContext getCurrentContext() {
        return tx_holder.get();
    }

    public static TXContext getCurrentBosContext() {
        return TX.__getTXContext();
    }

    public static void doEnd(OlapTXContext targetContext) {
        OlapTXContext currentContext = getCurrentContext();
        if (currentContext == null) {
            return;
        }
        // 只结束目标上下文，避免误结束其他事务的上下文
        if (targetContext != null && targetContext != currentContext) {
            return;
        }
        // A suspended context is resumed by one level rather than popped; popping restores the
        // parent, which is null for the outermost level.
        if (currentContext.isSuspend()) {
            currentContext.unSuspend();
        } else {
            tx_holder.remove();
            tx_holder.set(currentContext.getParent());
        }
    }

    public static Long getEnableTrxId() {
        OlapTXContext currentContext = getCurrentContext();
        // Contexts are compared by object identity, not by id, so a context left over from another
        // platform transaction yields null.
        if (currentContext == null
                || currentContext.isSuspend()
                || currentContext.getBosContext() != getCurrentBosContext()) {
            return null;
        }
        return currentContext.getTrxId();
    }
}
