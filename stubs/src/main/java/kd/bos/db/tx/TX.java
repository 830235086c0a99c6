/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

import kd.epm.eb.olap.transaction.OlapTransactionHandler;

public class TX {

    public static TXHandle required() {
        return null;
    }

    public static TXHandle requiresNew(String value) {
        return null;
    }

    public static TXHandle requiresNew() {
        return null;
    }

    public static TXHandle required(String value) {
        return null;
    }

    public static TXHandle notSupported() {
        return null;
    }

    public static TXHandle notSupported(String value) {
        return null;
    }

    public static void addCommitListener(OlapTransactionHandler olapTransactionHandler) {
    }

    public static TXContext __getTXContext() {
        return null;
    }
}
