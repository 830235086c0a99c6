/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads.impl;

public class ThreadPoolImpl {

    public ThreadPoolImpl() {
    }

    public ThreadPoolImpl(Object value) {
    }
}
