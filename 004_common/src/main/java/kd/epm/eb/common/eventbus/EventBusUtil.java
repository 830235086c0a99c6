/*
 * A static event hub built on Guava buses. register adds a subscriber to both the synchronous and
 * the asynchronous bus, post delivers on the calling thread, and asyncPost hands delivery to a
 * fixed pool of four daemon threads.
 */
package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.epm.eb.common.elasticsearch.LogEsListener;

/**
 * 事件总线：post 在当前线程同步通知订阅者，asyncPost 交给后台线程通知。
 * Both buses share one set of subscribers, registered through register; the audit log listener is
 * registered from the start.
 */
public class EventBusUtil {

    private static final EventBus SYNC_BUS = new EventBus("eb-event-bus");

    /**
     * Daemon threads do not keep the JVM running, so events still queued here may never be
     * delivered once other threads end.
     */
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newFixedThreadPool(4, new DaemonThreadFactory());

    private static final EventBus ASYNC_BUS = new AsyncEventBus("eb-async-event-bus", ASYNC_EXECUTOR);

    static {
        // Runs after the static fields above are set, because initialization follows text order;
        // placed before them, register would find SYNC_BUS null during class loading.
        register(LogEsListener.getInstance());
    }

    private EventBusUtil() {
    }

    /**
     * 注册订阅者（带 @Subscribe 方法的对象）
     */
    public static void register(Object subscriber) {
        SYNC_BUS.register(subscriber);
        ASYNC_BUS.register(subscriber);
    }

    /**
     * 注销订阅者；未注册的对象被忽略
     */
    public static void unregister(Object subscriber) {
        // Guava throws IllegalArgumentException for an object that is not registered; register
        // always adds to both buses, so a failure on the first bus means the second does not hold
        // it either.
        try {
            SYNC_BUS.unregister(subscriber);
            ASYNC_BUS.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * 同步发送事件，订阅者处理完后返回
     */
    public static void post(Object event) {
        SYNC_BUS.post(event);
    }

    /**
     * 异步发送事件，立即返回
     */
    public static void asyncPost(Object event) {
        ASYNC_BUS.post(event);
    }

    private static class DaemonThreadFactory implements java.util.concurrent.ThreadFactory {

        private final AtomicInteger count = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            // The counter starts at 0 and increments first, so threads are named eb-async-event-1,
            // eb-async-event-2 and so on.
            Thread thread = new Thread(r, "eb-async-event-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
