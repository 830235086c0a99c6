/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads.impl;

import kd.bos.threads.ThreadPool;

/** A pool over an executor; tasks run at once in the calling thread here. */
public class ThreadPoolImpl extends ThreadPool {

    public ThreadPoolImpl() {
    }

    public ThreadPoolImpl(Object executorService) {
    }
}
