/*
 * Wraps a platform transaction handle, passing tag, propagation, rollback marking, commit and
 * close through to it, with one extra step on close.
 */
package kd.epm.eb.olap.transaction;

import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TXHandle;

public class OlapTXHandle implements AutoCloseable {
	private TXHandle txHandle;

	public OlapTXHandle(TXHandle txHandle) {
		super();
		this.txHandle = txHandle;
	}

	public TXHandle getTxHandle() {
		return txHandle;
	}

	public String getTag() {
		return txHandle.getTag();
	}

	public Propagation getPropagation() {
		return txHandle.getPropagation();
	}

	public void markRollback() {
		txHandle.markRollback();
	}

	public boolean isRollback() {
		return txHandle.isRollback();
	}

	public void close() {
        // Propagation is read before the wrapped handle is closed; for NOT_SUPPORTED handles,
        // doEnd(null) then resumes the context that OlapTX.notSupported suspended, one suspension
        // per handle.
        Propagation propagation = getPropagation();
		txHandle.close();
		if (Propagation.NOT_SUPPORTED == propagation) {
			// 恢复事务
			OlapTX.doEnd(null);
		}
	}

	public void commit() {
		txHandle.commit();
	}

	@Override
	public String toString() {
		return txHandle.toString();
	}

}
