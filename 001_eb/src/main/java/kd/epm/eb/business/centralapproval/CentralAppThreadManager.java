/*
 * Holds one lazily created, process-wide executor for centralized approval work, wrapped by
 * ThreadLifeCycleManager.wrapExecutorService; every caller shares the same pool.
 */
package kd.epm.eb.business.centralapproval;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 集中审批使用的线程池
 */
public class CentralAppThreadManager {

    private static final String POOL_NAME = "centralAppProPool";

    private static final int CORE_THREAD = 2;

    private static final int MAX_THREAD = 10;

    /**
     * Volatile so that a thread reading it outside the lock sees the fully built executor
     * published by the thread that created it.
     */
    private static volatile ExecutorService centralAppProPool = null;

    public static ExecutorService getCentralAppProPool() {
        // Double-checked locking: the lock is taken only while the pool is still null, and the
        // second check stops two threads from each creating a pool.
        if (centralAppProPool == null) {
            synchronized (CentralAppThreadManager.class) {
                if (centralAppProPool == null) {
                    centralAppProPool = ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(POOL_NAME, CORE_THREAD, MAX_THREAD));
                }
            }
        }
        return centralAppProPool;
    }

    private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, final int coreThread, final int maxThread) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                coreThread, /* 核心线程数 */
                maxThread, /* 最大线程数 */
                30, /* 超时时间 */
                TimeUnit.MINUTES, /* 时间单位；分钟 */
                new LinkedBlockingQueue<>(), /* 任务队列 */
                new ThreadFactory() {
                    // Shared by the threads this factory makes, so names run poolName-1,
                    // poolName-2 and so on without repeats.
                    private final AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                    }
                } /* 线程工厂 */
        );
        // Core threads also end after 30 idle minutes, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
