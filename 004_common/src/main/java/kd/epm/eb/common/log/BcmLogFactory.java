/*
 * Creates WatchLogger instances for a class; without the flag it returns the per-instance
 * stopwatch variant.
 */
package kd.epm.eb.common.log;

/**
 * 日志工厂类
 */
@Deprecated
public class BcmLogFactory {
	
	public static WatchLogger getWatchLogInstance(Class<?> clazz) {
		return WatchLogger.getInstanceLog(false, clazz);
	}

	public static WatchLogger getWatchLogInstance(boolean isSyncro, Class<?> clazz) {
		return WatchLogger.getInstanceLog(isSyncro,clazz);
	}
}
