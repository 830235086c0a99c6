/*
 * Wraps a platform logger so each text message is prefixed with elapsed milliseconds and the
 * calling method and line, read from the thread's stack trace. Timing is kept in a
 * FragmentStopwatch of stacked timestamps, held per instance or per thread by the two subclasses
 * that getInstanceLog picks between. startWatch opens a timed span. Each plain message reports the
 * time since the previous checkpoint and then sets a new one, while infoEnd and debugEnd report
 * the time since the span began and close it.
 */
package kd.epm.eb.common.ebcommon.common.log;

import com.google.common.base.Ticker;

import java.util.Stack;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志打印封装, 并且添加了提示耗时的功能。
 */
public abstract class WatchLogger {
	private Log log;

	public WatchLogger(Class<?> clazz) {
		log = LogFactory.getLog(clazz);
	}


	public void startWatch() {
		getStopwatch().start(true);
	}

	public void resetWatch() {
		getStopwatch().resetWatch();
	}

	protected abstract FragmentStopwatch getStopwatch();

	/**
	 * 获取调用堆栈，记录耗时
	 */
	public void warn(String msg) {
		// The time is read before logging and the new checkpoint is set afterwards, so the next
		// interval leaves out this message's own logging cost.
		msg = addWatchTime(msg, false);
		log.warn(msg);
		getStopwatch().start(false);
	}

	/**
	 * 获取调用堆栈以及耗时
	 */
	public void info(String msg) {
		msg = addWatchTime(msg, false);
		log.info(msg);
		getStopwatch().start(false);
	}

	/**
	 * 获取调用堆栈以及耗时
	 */
	public void debug(String msg) {
		msg = addWatchTime(msg, false);
		log.debug(msg);
		getStopwatch().start(false);
	}

	/**
	 * 记录运行时间的INFO
	 */
	public void infoEnd(String msg) {
		// No checkpoint is pushed after an end message, so the next plain message measures from
		// whatever checkpoint lay beneath the closed span.
		msg = addWatchTime(msg, true);
		log.info(msg);
	}

	/**
	 * 记录运行时间的DEBUG
	 */
	public void debugEnd(String msg) {
		msg = addWatchTime(msg, true);
		log.debug(msg);
	}

	private String addWatchTime(String msg, boolean isEnd) {
		// Index 3 is the method that called the public logging method and index 4 is its caller,
		// because indexes 0 to 2 are getStackTrace, addWatchTime and that logging method.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder(100);

		sb.append("--epm--")
				.append(getStopwatch().elapsed(TimeUnit.MILLISECONDS, isEnd))
				.append("ms ----");
		// The outer caller is shown, by its simple class name, only when its class name contains
		// ".epm.".
		if (stackTrace[4].getClassName().contains(".epm.")) {
			String superClassName = getSuperClassName(stackTrace[4]);
			sb.append(superClassName).append('.')
					.append(stackTrace[4].getMethodName()).append('[')
					.append(stackTrace[4].getLineNumber() - 1).append(']');
		}
		sb.append('.').append(stackTrace[3].getMethodName()).append("()[")
				.append(stackTrace[3].getLineNumber() - 1).append(']')
				.append(msg);
		return sb.toString();
	}

	private String getSuperClassName(StackTraceElement element) {
		String[] packs = element.getClassName().split("\\.");
		return packs[packs.length - 1];
	}

	/**
	 * @see kd.bos.logging.Log#error(String)
	 */
	public void error(String msg) {
		msg = addWatchTime(msg, false);
		log.error(msg);
		getStopwatch().start(false);
	}

	/**
	 * @see kd.bos.logging.Log#error(Throwable)
	 */
	public void error(Throwable e) {
		log.error(e);
	}

	/**
	 * @see kd.bos.logging.Log#error(String, Throwable)
	 */
	public void error(String msg, Throwable e) {
		log.error(msg, e);
	}

	/**
	 * @see kd.bos.logging.Log#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	/**
	 * 每个实例持有独立的计时器
	 */
	public static class WatchLoggerNew extends WatchLogger {

		private FragmentStopwatch watch = FragmentStopwatch.createUnstarted();

		public WatchLoggerNew( Class<?> clazz) {
			super( clazz);
		}

		@Override
		protected FragmentStopwatch getStopwatch() {
			return watch;
		}

	}

	/**
	 * 按线程保存计时器
	 */
	public static class WatchLoggerSyncro extends WatchLogger {

		/**
		 * The field is static, so every WatchLoggerSyncro on one thread shares a single stopwatch,
		 * whatever class it logs for.
		 */
		private static ThreadLocal<FragmentStopwatch> localStopwatches = new ThreadLocal<FragmentStopwatch>() {

			@Override
			protected FragmentStopwatch initialValue() {
				return FragmentStopwatch.createUnstarted();
			}

		};

		public WatchLoggerSyncro(Class<?> clazz) {
			super(clazz);
		}

		@Override
		protected FragmentStopwatch getStopwatch() {
			return localStopwatches.get();
		}

	}

	public static WatchLogger getInstanceLog(final boolean isSyncro, Class<?> clazz) {
		return isSyncro ? new WatchLoggerSyncro(clazz) : new WatchLoggerNew( clazz);
	}

	/**
	 * Checkpoints go in watchTimeStack and span starts in startStack, while preEndTimeStack
	 * records, for each span, the checkpoint that lay beneath it, so nested spans unwind in order.
	 */
	private static class FragmentStopwatch {

		/** 记录每次开始计时的时间 */
		private Stack<Long> watchTimeStack = new Stack<>();
		/** 记录每次调用 start(true) 的 当前计时时间 */
		private Stack<Long> startStack = new Stack<>();
		private Stack<Long> preEndTimeStack = new Stack<>();

		private static final Ticker ticker = Ticker.systemTicker();

		protected void start(boolean isStartWatch) {
			long time = ticker.read();
			if (isStartWatch) {
				startStack.push(time);
				// 原来栈为空，先记录其时间，然后下个结束时肯定是和其一致
				// 结束时弹出至和当前起始端是同1个时间戳
				preEndTimeStack.push(watchTimeStack.isEmpty() ? time : watchTimeStack.peek());
			}
			watchTimeStack.push(time);
		}

		protected long elapsed(TimeUnit unit, boolean isEnd) {
			return unit.convert(ticker.read() - calculateTime(isEnd), TimeUnit.NANOSECONDS);
		}

		/**
		 * 计算本次耗时的起点时间
		 * 如 debug(msg1)//start(false)  运行耗时1ms
		 *  noWatchRun() //运行耗时2ms
		 * debugEnd(msg2) //运行 运行耗时1ms,其不计算noWatchRun()所耗时间
		 * *** 运行了2ms
		 * debug(msg3)//start(false)  运行耗时3ms
		 * debugEnd(msg4) //运行 运行耗时4ms
		 * ***运行了7ms
		 */
		long calculateTime(boolean isEnd) {

			// With no open span the current time is returned, so elapsed reports about 0 ms.
			if (startStack.isEmpty() || watchTimeStack.isEmpty()) {
				return ticker.read();
			}

			long startTime = startStack.peek();

			long watchTime = watchTimeStack.peek();
			if (isEnd) {
				startStack.pop();
			}

			// A top checkpoint equal to the span start means nothing has been logged inside the
			// span yet, so only that entry is popped, and an end also drops the span's mark.
			if (startTime == watchTime) {
				if (isEnd && !preEndTimeStack.isEmpty()) {
					preEndTimeStack.pop();
				}
				return watchTimeStack.pop();
			}

			// Example: startWatch at 0 ms, then info at 5 ms reports 5 and leaves checkpoint 5,
			// then infoEnd at 12 ms takes startTime 0, pops checkpoint 5 while looking for mark 0,
			// and reports 12.
			long time = isEnd ? startTime : watchTimeStack.pop();
			//让结束时间指向起点时间
			if (isEnd && !preEndTimeStack.isEmpty()) {
				long presTime = preEndTimeStack.pop();
				while (!watchTimeStack.isEmpty()) {
					long temp = watchTimeStack.peek();
					if (presTime == temp) {
						return time;
					}
					watchTimeStack.pop();
				}
				return time;
			}
			return time;
		}

		/**
		 * This clears the span starts and checkpoints, so the next message measures from the
		 * current time until startWatch is called again.
		 */
		void resetWatch() {
			watchTimeStack.clear();
			startStack.clear();
		}

		private static FragmentStopwatch createUnstarted() {
			return new FragmentStopwatch();
		}

	}

}
