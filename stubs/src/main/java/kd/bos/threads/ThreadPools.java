/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String value, int value2, String value3) {
        return null;
    }

    public static ThreadPool newCachedThreadPool(String value) {
        return null;
    }
}
