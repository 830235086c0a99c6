/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dlock;

import java.util.Map;

/** A distributed lock; one process holds the data here, so a lock is always granted. */
public class DLock implements AutoCloseable {

    public static DLock create(Object value) {
        return new DLock();
    }

    public boolean tryLock(Long value) {
        return true;
    }

    public void unlock() {
    }

    public boolean tryLock() {
        return true;
    }

    public DLock fastMode() {
        return this;
    }

    public static void forceUnlock(String[] values) {
    }

    public void close() {
    }

    public static Map<String, DLockInfo> getAllLockInfo() {
        return null;
    }

    public boolean tryLock(Object value) {
        return true;
    }

    public void lock() {
    }

    public static DLock createReentrant(String value) {
        return new DLock();
    }

    public static DLockInfo getLockInfo(String lockKey) {
        return null;
    }

    public static void forceClear(String lockKey) {
    }

    public static DLock createReentrant(String lockKey, String value) {
        return new DLock();
    }
}
