/*
 * Base for work run under Lock.doLock. Subclasses supply the lock type, the main and sub-keys, the
 * timestamps, beforeLock and lockDo. tryLock calls doLock only after setNeedLock(true) and keeps
 * the returned locks, and unLock unlocks them and clears the list.
 */
package kd.epm.eb.common.utils.lock;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.epm.eb.common.utils.LogStats;

public abstract class LockHandler {

    private List<DLock> locks = null;
    private boolean isNeedLock = false;

    public void setNeedLock(boolean isNeedLock) {
        this.isNeedLock = isNeedLock;
    }

    public abstract String getLockType();//加锁类型

    public abstract Map<Long, Set<Long>> getLockKeys();//加锁Key, <cacheKey, [dlockKey]>

    public abstract Map<Long, Long> getLockTimestamps();//加锁Key, <cacheKey, timestamp>

    public void tryLock() {
        if(isNeedLock) {
            // doLock runs lockDo before returning, so the work is finished when tryLock returns.
            this.locks = Lock.doLock(this);
        }
    }

    public void unLock() {
        if(this.locks != null) {
            for (DLock lock : this.locks) {
                lock.unlock();
            }
            this.locks = null;
        }
    }

    /**
     * Returning null makes doLock skip all progress recording; subclasses may override this to
     * collect timings.
     */
    public LogStats getStats() {
        return null;
    }

    public abstract void handler();//实际操作

    public abstract Object beforeLock();//加锁前执行

    public abstract void lockDo(Object lockObj);//加锁后执行
}
