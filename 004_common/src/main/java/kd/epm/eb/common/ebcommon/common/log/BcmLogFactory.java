package kd.epm.eb.common.ebcommon.common.log;

/**
 * 日志工厂
 *
 */
public class BcmLogFactory {

	/**
	 * 获取 {@link WatchLogger} 实例, 用于输出耗时日志, 线程不安全.
	 *
	 * @param clazz 日志所属类.
	 * @return {@link kd.epm.eb.common.ebcommon.common.log.WatchLogger}
	 */
	public static WatchLogger getWatchLogInstance(Class<?> clazz) {
		// false selects a per-instance stopwatch, so an instance must not be shared across threads
		// while timing.
		return WatchLogger.getInstanceLog(false, clazz);
	}

	/**
	 * 获取 {@link WatchLogger} 实例, 用于输出耗时日志. 封装的线程安全.
	 *
	 * @param isSyncro 是否按线程保存计时器.
	 * @param clazz    日志所属类.
	 * @return {@link kd.epm.eb.common.ebcommon.common.log.WatchLogger}
	 */
	public static WatchLogger getWatchLogInstance(final boolean isSyncro, Class<?> clazz) {
		// true keeps one stopwatch per thread, shared by every synchronized logger on that thread.
		return WatchLogger.getInstanceLog(isSyncro, clazz);
	}
}
