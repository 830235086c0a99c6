package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Future;

public class EBThreadPoolExecutor {

    public EBThreadPoolExecutor() {
        // GAP: body to write
    }

    public EBThreadPoolExecutor(int value, int value2, long value3, TimeUnit timeUnit, LinkedBlockingDeque linkedBlockingDeque) {
        // GAP: body to write
    }

    public EBThreadPoolExecutor(int value, int value2, long value3, TimeUnit timeUnit, ArrayBlockingQueue arrayBlockingQueue, ThreadPoolExecutor.AbortPolicy abortPolicy) {
        // GAP: body to write
    }

    public EBThreadPoolExecutor(int value, int value2, long value3, TimeUnit timeUnit, LinkedBlockingQueue linkedBlockingQueue) {
        // GAP: body to write
    }

    public EBThreadPoolExecutor(int value, int value2, long value3, TimeUnit timeUnit, SynchronousQueue synchronousQueue) {
        // GAP: body to write
    }

    public void submit(Runnable runnable) {
        // GAP: body to write
    }

    public static void executeOnce(Runnable runnable, String value) {
        // GAP: body to write
    }

    public Object getPoolExecutor() {
        // GAP: body to write
        return null;
    }

    public Future<Integer> submit(Object value) {
        // GAP: body to write
        return null;
    }
}
