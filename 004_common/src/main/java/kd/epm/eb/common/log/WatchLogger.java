/*
 * Formats log lines that carry call-site names and a millisecond timing, then writes them through
 * the platform Log. Each timed log call names its caller's method and line, asks a
 * FragmentStopwatch how long has passed since its last mark, then marks again. The End variants
 * instead report the time since the matching startWatch and set no new mark. Subclasses decide
 * where the stopwatch lives: one per logger object, or one per thread. Calls are expected in
 * nested pairs, with startWatch opening a span and an End call closing it.
 */
package kd.epm.eb.common.log;

import com.google.common.base.Ticker;

import java.util.Stack;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 带有性能监控的Log 抽象类
 */
@Deprecated
public abstract class WatchLogger {
	private Log log;
	public WatchLogger(Class<?> clazz){
		log = LogFactory.getLog(clazz);
	}
	
	/**
	 * Pushes a start mark; the next End call measures back to this point.
	 */
	public void startWatch() {getStopwatch().start(true);}
	
	public void resetWatch() {
		getStopwatch().resetWatch();
	}
	
	protected abstract FragmentStopwatch getStopwatch();
	
	public void warn(String msg) {
		msg = addWatchTime(msg,false);
		log.warn(msg);
		// Marks now, so the next log call reports only the time since this one.
		getStopwatch().start(false);
	}

	public void info(String msg) {
		msg = addWatchTime(msg,false);
		log.info(msg);
		getStopwatch().start(false);
	}

	public void debug(String msg) {
		msg = addWatchTime(msg,false);
		// The stopwatch is still read and marked whether or not debug output is enabled.
		log.debug(msg);
		getStopwatch().start(false);
	}

	/**
	 * Closes the innermost startWatch: reports the time since it and drops any marks taken after
	 * it.
	 */
	public void infoEnd(String msg) {
		msg = addWatchTime(msg,true);
		log.info(msg);
	}

	public void debugEnd(String msg) {
		msg = addWatchTime(msg,true);
		log.debug(msg);
	}
	
	private String addWatchTime(String msg,boolean isEnd) {
		// 栈3 为调用日志方法的函数，栈4 为其上一层调用函数
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder(100);
		// Frames 0 to 2 are getStackTrace, this method and the public log method. The caller's
		// caller is prefixed only when its class name contains ".bcm.", using the last
		// dot-separated part of that class name.
		if (stackTrace[4].getClassName().contains(".bcm.")) {
			String superClassName = getSuperClassName(stackTrace[4]);
			sb.append(superClassName).append('.').append(stackTrace[4].getMethodName()).append("["+(stackTrace[4].getLineNumber()-1)+"]");
		}
		sb.append(".").append(stackTrace[3].getMethodName()).append("()["+(stackTrace[3].getLineNumber()-1)+"]").append(msg);

		// With no startWatch pending, the clock is read twice in a row, so this normally shows 0.
		sb.append("--bcm--").append(getStopwatch().elapsed(TimeUnit.MILLISECONDS,isEnd))
				.append("ms ----");
		return sb.toString();
	}

	private String getSuperClassName(StackTraceElement s){
		String[] packs = s.getClassName().split("\\.");
		return packs[packs.length-1];
	}

	public void error(String msg) {
		msg = addWatchTime(msg,false);
		log.error(msg);
		getStopwatch().start(false);
	}

	/**
	 * The Throwable variants bypass the stopwatch, so they neither report a time nor set a mark.
	 */
	public void error(Throwable e) {
		log.error(e);
	}

	public void error(String msg, Throwable e) {
		log.error(msg,e);
	}
	
	public boolean isDebugEnabled(){
		return log.isDebugEnabled();
	}

	public static class WatchLoggerNew extends WatchLogger {
		/**
		 * One stopwatch per logger object, shared by every call made through that object.
		 */
		private FragmentStopwatch watch =  FragmentStopwatch.createUnstarted();

		public WatchLoggerNew(Class<?> clazz) {
			super(clazz);
		}

		@Override
		protected FragmentStopwatch getStopwatch() {
			return watch;
		}
	}
	
	public static class WatchLoggerSyncro extends WatchLogger {

		/**
		 * Static, so every WatchLoggerSyncro in the same thread shares one stopwatch, and spans
		 * nest across classes.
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

	public static WatchLogger getInstanceLog(boolean isSyncro,Class<?> clazz) {
		return isSyncro ? new WatchLoggerSyncro(clazz) : new WatchLoggerNew(clazz);
	}
	
	/**
	 * <p>目前设想的调用方式：</p>
	 * <li>START(TRUE)</li>
	 * <li>record</li>
	 * <li>start</li>
	 * <li>record</li>
	 * <li>start</li>
	 * <li>record</li>
	 * <li>end</li>
	 * <li>end</li>
	 * <li>end</li>
	 * <li>elapsed</li>
	 */
	private static class FragmentStopwatch {
		/**
		 * These hold nanosecond ticker readings. watchTimeStack holds every mark and startStack
		 * only startWatch marks. For each start, preEndTimeStack holds the mark that was on top
		 * before it, which is where an End call stops unwinding.
		 */
		private Stack<Long> watchTimeStack = new Stack<>();
		private Stack<Long> startStack = new Stack<>();
		private Stack<Long> preEndTimeStack = new Stack<>();

		private static final Ticker ticker = Ticker.systemTicker();

		protected void start(boolean isStartWatch) {
			long time = ticker.read();
			if(isStartWatch){
				startStack.push(time);
				preEndTimeStack.push(watchTimeStack.isEmpty()?time:watchTimeStack.peek());
			}
			watchTimeStack.push(time);
		}

		protected long elapsed(TimeUnit unit,boolean isEnd) {
			return unit.convert(ticker.read() - calculateTime(isEnd), TimeUnit.NANOSECONDS);
		}

		/**
		 * Returns the reading to measure from. Example: startWatch at 0 gives start [0], pre [0],
		 * watch [0]. A log at 5 pops 0 (shows 5) and pushes 5. An End at 8 pops start 0 and pre 0,
		 * then pops watch 5 and stops when the stack is empty, returning 0 (shows 8).
		 */
		long calculateTime(boolean isEnd) {
			if (startStack.isEmpty() || watchTimeStack.isEmpty()){
				return ticker.read();
			} else {
				long startTime = startStack.peek();
				long watchTime = watchTimeStack.peek();
				// 如果出栈 则删除一个start
				if(isEnd){
					startStack.pop();
				}
				// No log call since the start, so the start mark itself is consumed.
				if (startTime == watchTime) { // 和startStack顶部相等时，弹出watch栈顶并返回该时间
					if(isEnd && !preEndTimeStack.isEmpty()){
						preEndTimeStack.pop();
					}
					return watchTimeStack.pop();
				} else {
					// Non-end calls consume the latest mark; End calls measure from the start
					// instead.
					long time = isEnd?startTime:watchTimeStack.pop();
					// 结束时，弹出watch栈中上一个start之后的记录，直到遇到该start之前的时间
					if(isEnd && !preEndTimeStack.isEmpty()){
						long presTime = preEndTimeStack.pop();
						while (!watchTimeStack.isEmpty()){
							long temp = watchTimeStack.peek();
							if(presTime==temp){
								return time;
							}
							watchTimeStack.pop();
						}
					}
					return time;
				}
			}
		}

		void resetWatch() {
			watchTimeStack.clear();
			startStack.clear();
		}

		private static FragmentStopwatch createUnstarted() {
			return new FragmentStopwatch();
		}
	}
}
