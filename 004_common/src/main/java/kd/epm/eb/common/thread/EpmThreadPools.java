/*
 * Holds the shared executors as static constants, created when the class loads. Three platform
 * pools run up to 16 tasks each. Four EBThreadPoolExecutor instances each have one core thread and
 * one maximum thread, so each runs its tasks one at a time and differs only in how much work may
 * wait. The export and rule-case pools turn a full queue into a user-facing business error.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/** 
 * 邻近一点的常量类“ThreadPools” 是 bos的类，请避免差错，改为EpmThreadPools
 * 导入数据通过串行的形式（max =1）
 */
public class EpmThreadPools {

	/**
	 * Shared general pool of 16 threads; the rule execution and event pools below are separate so
	 * their loads do not compete with it.
	 */
	public final static ThreadPool CommPools = ThreadPools.newFixedThreadPool("budget-comm", 16, "bgmd");

    public final static ThreadPool RULE_EXECUTION_POOL = ThreadPools.newFixedThreadPool("epm_ruleExecution", 16, "bgmd");

    public final static ThreadPool EVENT_POOL = ThreadPools.newFixedThreadPool("epm_bus_pool", 16, "bgmd");

    /**
     * One worker plus up to 50 waiting tasks; a 52nd concurrent submission reaches the rejection
     * handler.
     */
    public final static EBThreadPoolExecutor exportConsumerThreadPool = new EBThreadPoolExecutor(
            1,
            1,
            5L,
            TimeUnit.MINUTES,
            new ArrayBlockingQueue(50),
            new ThreadPoolExecutor.AbortPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    // When shut down, the task is dropped silently, since this override does not
                    // call the AbortPolicy default that would throw.
                    if (e.isShutdown()) {
                    } else {
                        // A rejection normally happens only with the 50-slot queue full, so this
                        // check throws and the caller's submit fails with the message; below 50
                        // the task would be dropped silently.
                        int activeCount = e.getQueue().size();
                        if (activeCount >= 50) {
                            //当队列出现积压时，抛异常，以便提示客户错误，重新发起下载任务
                            throw new KDBizException(ResManager.loadKDString("系统导出任务数量已达上限，请稍后重试。", "POIExportCommand_003", "epm-eb-formplugin"));
                        }
                    }
                }
            });

    /**
     * Same shape and rejection rule as the export pool, but with its own queue, so rule-case runs
     * and exports do not block each other.
     */
    public final static EBThreadPoolExecutor ruleCaseExecConsumerThreadPool = new EBThreadPoolExecutor(
            1,
            1,
            5L,
            TimeUnit.MINUTES,
            new ArrayBlockingQueue(50),
            new ThreadPoolExecutor.AbortPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    if (e.isShutdown()) {
                    } else {
                        int activeCount = e.getQueue().size();
                        if (activeCount >= 50) {
                            //当队列出现积压时，抛异常，以便提示客户错误
                            throw new KDBizException(ResManager.loadKDString("系统规则执行数量已达上限，请稍后重试。", "POIExportCommand_003", "epm-eb-formplugin"));
                        }
                    }
                }
            });

    /**
     * Imports run strictly one after another, with up to 16 queued; with no handler given,
     * overflow follows the executor's own default.
     */
    public final static EBThreadPoolExecutor importDataThreadPool = new EBThreadPoolExecutor(
                            1,
                            1,
                            10L,
                            TimeUnit.MINUTES,
                    new LinkedBlockingQueue(16));

    /**
     * A SynchronousQueue holds nothing, so a task is accepted only when the single thread can take
     * it at once.
     */
    public final static EBThreadPoolExecutor exportConsumerExecuteThreadPool = new EBThreadPoolExecutor(
            1,
            1,
            5L,
            TimeUnit.MINUTES,
            new SynchronousQueue());
}
