/*
 * Holds one process-wide Guava EventBus. Every register, unregister and post call goes to that
 * same instance.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.eventbus.EventBus;

/** 事件总线工具类 （同步模式：耗时操作会阻塞发送线程）*/
public class EventBusUtils {
	
	/**
	 * The bus is created when the holder class is first used, and class initialisation creates it
	 * only once.
	 */
	private static class EventBusSingleton {
		public static final EventBus instance = new EventBus();
	}
	
	public static EventBus getInstance() {
		return EventBusSingleton.instance;
	}
	
	/** 订阅者注册 */
	public static void register(Object object) {
		EventBusSingleton.instance.register(object);
	}
	
	/**
	 * 订阅者注销
	 */
	public static void unregister(Object object) {
		EventBusSingleton.instance.unregister(object);
	}
	
	/** 发送事件 */
	public static void post(Object object) {
		EventBusSingleton.instance.post(object);
	}
}
