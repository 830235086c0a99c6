/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String value, int value2, String value3) {
        return new ThreadPool(value);
    }

    public static ThreadPool newCachedThreadPool(String value) {
        return new ThreadPool(value);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread) {
        return new ThreadPool(poolName);
    }

    public static void executeOnce(String value, Runnable runnable) {
        runnable.run();
    }

    public static void executeOnceIncludeRequestContext(String value, Runnable runnable) {
        runnable.run();
    }
}
