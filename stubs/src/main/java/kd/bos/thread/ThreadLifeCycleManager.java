/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ThreadPoolExecutor threadPoolExecutor) {
        return threadPoolExecutor;
    }
}
