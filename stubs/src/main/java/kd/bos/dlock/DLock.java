/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * A distributed lock; one process holds the data here, so a lock is always granted. The locks held are kept by key
 * (with the description and time they were taken) until unlocked, forced clear or unlocked by key.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, DLockInfo> HELD = new HashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(Object value) {
        return new DLock(String.valueOf(value), null);
    }

    public boolean tryLock(Long value) {
        return tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            DLockInfo info = HELD.get(key);
            if (info != null && info.owner == this) {
                HELD.remove(key);
            }
        }
    }

    public boolean tryLock() {
        synchronized (HELD) {
            HELD.putIfAbsent(key, new DLockInfo(key, desc, this));
        }
        return true;
    }

    public DLock fastMode() {
        return this;
    }

    public static void forceUnlock(String[] values) {
        synchronized (HELD) {
            for (String key : values) {
                HELD.remove(key);
            }
        }
    }

    public void close() {
        unlock();
    }

    public static Map<String, DLockInfo> getAllLockInfo() {
        synchronized (HELD) {
            return new HashMap<>(HELD);
        }
    }

    public boolean tryLock(Object value) {
        return tryLock();
    }

    public void lock() {
        tryLock();
    }

    public static DLock createReentrant(String value) {
        return new DLock(value, null);
    }

    public static DLockInfo getLockInfo(String lockKey) {
        synchronized (HELD) {
            return HELD.get(lockKey);
        }
    }

    public static void forceClear(String lockKey) {
        forceUnlock(new String[]{lockKey});
    }

    public static DLock createReentrant(String lockKey, String value) {
        return new DLock(lockKey, value);
    }
}
