/*
 * Keeps one operation string per thread in a Recorder that is created lazily. setThreadLocalOprt
 * changes that thread's recorder in place, and nothing here clears it, so the value stays until it
 * is set again.
 */
package kd.epm.eb.common.ebcommon.common.threadlocal;

import kd.epm.eb.common.ebcommon.common.Recorder;

public final class ThreadLocalFactory {

	private static ThreadLocal<Recorder<String>> oprtThreadLocal = new ThreadLocal<Recorder<String>>() {
		@Override
		protected Recorder<String> initialValue() {
			return new Recorder<String>("");
		}
	};

	public static String getThreadLocalOprt() {
		return oprtThreadLocal.get().getRecord();
	}

	public static void setThreadLocalOprt(String oprt) {
		oprtThreadLocal.get().setRecord(oprt);
	}
}
