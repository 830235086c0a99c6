/*
 * Runs tasks on daemon threads with the submitting thread's RequestContext installed while the
 * task runs. withContext reads the context when a task is handed over and wraps the task. The
 * worker then sets that context, runs the task and restores whatever context it had before. Both
 * the pool's execute and the one-off executeOnce go through this wrapper, and NamedThreadFactory
 * gives each pool a distinct thread-name prefix.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 线程池：任务在工作线程上带着提交者的请求上下文（用户、组织等）执行，执行完后恢复工作线程原来的上下文。
 */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Log log = LogFactory.getLog(EBThreadPoolExecutor.class);

    /**
     * Shared across all pools, so each factory, and thus each pool instance, takes the next
     * number: the second pool's threads are named eb-pool-2-1, eb-pool-2-2 and so on.
     */
    private static final AtomicInteger POOL_SEQ = new AtomicInteger(0);

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory());
    }

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(), handler);
    }

    /**
     * 本线程池本身，用于读取活动线程数等状态
     */
    public ThreadPoolExecutor getPoolExecutor() {
        return this;
    }

    @Override
    public void execute(Runnable command) {
        // Wrapping here also covers submit and invokeAll, since ThreadPoolExecutor routes them
        // through execute. The context is read on the calling thread at this point, not when the
        // task starts.
        super.execute(withContext(command));
    }

    /**
     * 在一个新线程上执行一次任务，线程以 taskName 命名并带着调用者的请求上下文；任务的异常只记录日志。
     */
    public static void executeOnce(Runnable task, String taskName) {
        // withContext runs on the caller here, so the new thread gets the caller's context.
        // Catching Throwable sends any failure of the task, including an Error, to the log only.
        Runnable wrapped = withContext(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                log.error("executeOnce-" + taskName + " failed:", e);
            }
        });
        // Each call starts a fresh daemon thread outside any pool; being a daemon, it does not
        // keep the JVM running.
        Thread thread = new Thread(wrapped, "eb-once-" + taskName);
        thread.setDaemon(true);
        thread.start();
    }

    private static Runnable withContext(Runnable task) {
        RequestContext submitter = RequestContext.get();
        // When the submitter has no context, context stays null and the task runs with whatever
        // context the worker thread already has.
        RequestContext context = submitter == null ? null : submitter.copy();
        return () -> {
            RequestContext previous = RequestContext.get();
            if (context != null) {
                RequestContext.set(context);
            }
            try {
                task.run();
            } finally {
                // Restoring in finally stops a pooled worker from carrying one task's context into
                // the next task, even when the task throws.
                RequestContext.set(previous);
            }
        };
    }

    private static class NamedThreadFactory implements ThreadFactory {

        /**
         * Built once per factory, and each constructor creates one factory per pool.
         */
        private final String prefix = "eb-pool-" + POOL_SEQ.incrementAndGet() + "-";

        private final AtomicInteger threadSeq = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, prefix + threadSeq.incrementAndGet());
            // Daemon threads let the JVM exit without the pool being shut down.
            thread.setDaemon(true);
            return thread;
        }
    }
}
