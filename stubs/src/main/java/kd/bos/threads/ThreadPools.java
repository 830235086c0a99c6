/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String poolName, int poolSize, String value3) {
        return new ThreadPool(poolName);
    }

    public static ThreadPool newCachedThreadPool(String poolName) {
        return new ThreadPool(poolName);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread) {
        return new ThreadPool(poolName);
    }

    public static void executeOnce(String threadName, Runnable runnable) {
        runnable.run();
    }

    public static void executeOnceIncludeRequestContext(String threadName, Runnable runnable) {
        runnable.run();
    }
}
