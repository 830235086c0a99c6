package kd.epm.eb.common.utils.base;

/**
 * The Runnable interface needs to throw an exception
 */
public interface CheckedRunnable {
    /**
     * {@code CheckedRunnable}
     * @throws Throwable 运行异常
     */
    void run() throws Throwable;
}
