/*
 * Small platform helpers: one reads the current operation method from OperationContext, and
 * executeWithTX runs a callback in a new transaction and turns any failure into a KDException with
 * the code TXException.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class PlatUtil {

	/**
	 * 获取当前操作方法
	 */
	public static String getOpMethod() {
		return OperationContext.get().getOpMethod();
	}
	
	/**
	 * The callback gets the handle of a transaction that is closed when it returns, and it may
	 * call markRollback itself.
	 */
	public static void executeWithTX(Consumer<TXHandle> consumer) {
		try {
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					consumer.accept(txHandle);
				} catch (Exception e) {
					// Rollback is marked before rethrowing, so closing the handle does not commit
					// partial work.
					txHandle.markRollback();
					throw new KDException(new ErrorCode("TXException", e.getMessage()));
				}
			}
		} catch (Exception e) {
			throw new KDException(new ErrorCode("TXException", e.getMessage()));
		}
	}
}
