/*
 * Serialises budget work across servers using distributed locks, a shared cache of timestamps and
 * a database counter table. doLock first gets the handler's data through beforeLock. For each main
 * key it reconciles the cached timestamp, waiting for every held sub-lock when the timestamp
 * changed. It then holds every sub-key lock, opens a new transaction, bumps counter rows through
 * dbLock and runs lockDo. The locks are released and closed afterwards. lock runs a single
 * callback under one key and reports whether it ran, while waitAllUnLock and waitAllUnLockInner
 * drain existing holders of keys under a main key.
 */
package kd.epm.eb.common.utils.lock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class Lock {

    private static final Log log = LogFactory.getLog(Lock.class);

    public static final String LOCK_TYPE_CONTROL = "budget/control";
    public static final String LOCK_TYPE_AUDIT = "audit/control";
    public static final String LOCK_TYPE_ADJUSTEXTERNAL = "AdjustExternalInvokeServiceImpl/control";

    public static final long DEFAULT_LOCK_KEY = 0L;
    public static final long CONTROL_LOCK_KEY = 9009L;
    public static final long AUDIT_DEFAULT_LOCK_KEY = 8888L;
    public static final long AUDIT_LOCK_KEY = 9999L;

    /**
     * Timeouts are in milliseconds. doLock and the wait helpers shift MAX_LOCK_TIME left by two,
     * giving 30000 << 2 = 120000 ms for main-key waits.
     */
    public static final long MAX_LOCK_TIME = 30000L;
    public static final long AUDIT_MAX_LOCK_TIME = 5000L;

    /**
     * Only the control type maps to a special key. For example, "budget/control" gives "9009", and
     * any other value, including null, gives "0".
     */
    public static String getLockKey(String lockType) {
        String lockKey = String.valueOf(DEFAULT_LOCK_KEY);
        if(LOCK_TYPE_CONTROL.equals(lockType)) {
            lockKey = String.valueOf(CONTROL_LOCK_KEY);
        }
        return lockKey;
    }

    public static void getLockErrorMessage(String lockType) throws KDBizException {
        if(LOCK_TYPE_CONTROL.equals(lockType)) {
            ControlException.errorControlLock();
        } else {
            ControlException.errorLock();
        }
    }

    /**
     * The object returned by beforeLock is passed unchanged to lockDo. Timestamps are read from
     * getLockTimestamps only for main keys that have sub-keys.
     */
    public static List<DLock> doLock(LockHandler handler) {
        if(handler == null) {
            throw new KDBizException("error lock parameter. LockHandler is null.");
        }
        Object obj = handler.beforeLock();
        if(handler.getStats() != null) {
            handler.getStats().addInfo("begin-try-Dlock.");
        }
        String _lockType = handler.getLockType();
        if(StringUtils.isEmpty(_lockType)) {
            throw new KDBizException("error lock key.");
        }
        Map<Long, Set<Long>> allLockKeys = handler.getLockKeys();
        //加所有加锁Key
        Set<String> lockKeySet = new HashSet<>(10);
        boolean isLocked = false;
        if(allLockKeys != null && !allLockKeys.isEmpty()) {
            for(Map.Entry<Long, Set<Long>> entry : allLockKeys.entrySet()) {
                // A main key looks like "eb/budget/control/42" for type "budget/control" and map
                // key 42.
                String _lockMainKey = "eb/" + _lockType + "/" + entry.getKey();
                Set<Long> _lockKeys = entry.getValue();
                // An empty or null sub-key set means the whole main key is locked. Holders of any
                // old sub-lock are drained first, and the cached timestamp is dropped.
                if(_lockKeys == null || _lockKeys.isEmpty()) {//没有加锁
                    Long lastTimestamp = CacheServiceHelper.get(_lockMainKey, Long.class);
                    if(lastTimestamp != null) {
                        waitAllUnLock(handler, _lockMainKey);
                    }
                    CacheServiceHelper.remove(_lockMainKey);
                    lockKeySet.add(_lockMainKey);
                    continue;
                }

                DLock lock = null;
                // Taking and releasing the main-key lock waits, for up to 120000 ms, for any
                // waitAllUnLock that currently holds it.
                try {
                    lock = DLock.create(_lockMainKey);
                    isLocked = lock.tryLock(MAX_LOCK_TIME << 2);
                    if (!isLocked) {
                        getLockErrorMessage(_lockMainKey);
                    }
                } finally {
                    if (lock != null && isLocked) {
                        lock.unlock();
                        lock.close();
                    }
                }

                // A missing timestamp counts as 0. An empty cache gives null, which never equals
                // 0, so the first caller also drains holders.
                Long thisTimeStamp = handler.getLockTimestamps().get(entry.getKey());
                if (thisTimeStamp == null) {
                    thisTimeStamp = 0L;
                }
                Long lastTimestamp = CacheServiceHelper.get(_lockMainKey, Long.class);
                if(!thisTimeStamp.equals(lastTimestamp)) {
                    waitAllUnLock(handler, _lockMainKey);//等待所有cache/ Key解锁
                }
                // Stores this caller's timestamp, so later callers with the same value skip the
                // drain.
                CacheServiceHelper.put(_lockMainKey, thisTimeStamp);
                for(Long key : _lockKeys) {
                    lockKeySet.add(_lockMainKey + "/" + key);
                }
            }
        }
        log.info("budget-control-lock-log : Lock-doLock-lockKeySet=" + JSONUtils.toString(lockKeySet));

        // Each key gets up to 30000 ms. A failure reports an error by lock type, and only locks
        // actually acquired go into dlockList, so only those are unlocked and closed.
        List<DLock> dlockList = new ArrayList<>(lockKeySet.size());
        try {
            for (String lockKey : lockKeySet) {
                DLock lock = DLock.create(lockKey);

                if (!lock.tryLock(MAX_LOCK_TIME)) {
                    log.info("lock-tryLock-error:" + lockKey);
                    getLockErrorMessage(_lockType);
                } else {
                    dlockList.add(lock);
                }
            }
            log.info("budget-control-lock-log : Lock-doLock-end-tryLock-timestamp=" + JSONUtils.toString(handler.getLockTimestamps()));
            if(handler.getStats() != null) {
                handler.getStats().add("end-try-Dlock.");
            }

            //2、开启事务、加锁，并执行
            try (TXHandle tx = TX.requiresNew("eb/" + _lockType + "/txhandle")) {
                try {
                    if(handler.getStats() != null) {
                        handler.getStats().addInfo("begin-try-Dblock.");
                    }
                    // The counter rows are updated inside this new transaction, so they add
                    // database-level exclusion on the same ids until it ends.
                    dbLock(allLockKeys);
                    if(handler.getStats() != null) {
                        handler.getStats().add("end-try-Dblock.");
                    }
                    long st = System.currentTimeMillis();
                    handler.lockDo(obj);
                    log.info("budget-control-lock-log : Lock-lockDo-useTime:" + (System.currentTimeMillis() - st) + ".ms");
                } catch (Throwable t) {
                    // Any failure in dbLock or lockDo rolls the transaction back before the error
                    // propagates.
                    tx.markRollback();
                    throw t;
                }
            } finally {
                // Unlocking happens after the transaction closes, whether or not it succeeded.
                for (DLock lock : dlockList) {
                    lock.unlock();
                }
            }
            return dlockList;
        } finally {
            // Each lock is closed separately, and close errors are only logged, so one failure
            // cannot keep the rest open.
            for(DLock dlock:dlockList){
                try {
                    dlock.close();
                } catch (Throwable e) {
                    log.info("lock-close-error:", e);
                }
            }
        }
    }

    //等待所有Key解锁
    private static void waitAllUnLock(LockHandler handler, String _lockMainKey) {
        // Holds the main-key lock while draining, which keeps doLock callers for the same main key
        // waiting at their brief main-key lock.
        DLock lock = DLock.create(_lockMainKey);
        try {
            if (!lock.tryLock(MAX_LOCK_TIME << 2)) {
                getLockErrorMessage(_lockMainKey);
            }
            waitAllUnLockInner(handler, _lockMainKey);
        } finally {
            if (lock != null) {
                lock.unlock();
                lock.close();
            }
        }
    }

    private static void waitAllUnLockInner(LockHandler handler, String _lockMainKey) {
        // Scans every known lock, oldest first, and briefly takes and releases each one under this
        // main key. It returns once each lock found has been released by its holder at least once.
        Map<String, DLockInfo> allLocks = DLock.getAllLockInfo();
        if (allLocks == null || allLocks.isEmpty()) {
            return;
        }
        if(handler.getStats() != null) {
            handler.getStats().add("begin-wait-all-unlock");
        }
        log.info("budget-control-lock-log : begin-wait-all-unlock");
        List<DLockInfo> locklist = new ArrayList<>(allLocks.values());
        locklist.sort(((o1, o2) -> o1.getCreateTime().compareTo(o2.getCreateTime())));
        boolean hasWaiting = false;
        for (DLockInfo lockInfo : locklist) {
            // The trailing slash keeps "…/4" from matching keys of main key "…/42".
            if (!lockInfo.getKey().startsWith(_lockMainKey + "/")) {
                continue;
            }
            // Waiters may grab a lock as soon as it is released, so a later rescan is needed to
            // drain them too.
            if (lockInfo.getWaitingLocks() > 0) {
                hasWaiting = true;
            }
            log.info("budget-control-lock-log : wait-unlock=" + lockInfo.getKey() + " waiting=" + lockInfo.getWaitingLocks());
            try (DLock lock = DLock.create(lockInfo.getKey())) {
                if (!lock.tryLock(MAX_LOCK_TIME << 2)) {
                    getLockErrorMessage(_lockMainKey);
                } else {
                    lock.unlock();
                }
            }
        }
        if(handler.getStats() != null) {
            handler.getStats().add("end-wait-all-unlock");
        }
        log.info("budget-control-lock-log : end-wait-all-unlock");
        // Recurses until a full scan finds no sub-lock with waiters.
        if(hasWaiting) {
            waitAllUnLockInner(handler, _lockMainKey);
        }
    }

    /**
     * Returns true when the callback ran. It returns false when the lock was not obtained within
     * outTime ms, or when creating, acquiring or closing the lock threw. Errors thrown by the
     * callback itself are rethrown.
     */
    public static boolean lock(@NotNull LockConsumer handler, @NotNull String lockKey, long outTime) {
        boolean consumerError = false;
        boolean getLock = true;
        try {
            try (DLock lock = DLock.create("eb/" + lockKey)) {
                if (lock.tryLock(outTime)) {
                    try {
                        handler.handler();
                    } catch (Throwable e) {
                        consumerError = true;
                        throw e;
                    } finally {
                        lock.unlock();
                    }
                } else {
                    getLock = false;
                }
            }
        } catch (Throwable e) {
            // An error from closing the lock after a successful callback lands here as well, and
            // it also yields false.
            if (consumerError) {
                throw e;
            }
            getLock = false;
        }
        return getLock;
    }

    public static void dbLock(@NotNull Long lockMainKey, Set<Long> lockKeys) {
    }

    /**
     * Collects the ids to touch: the main key when its set is empty, otherwise only its sub-keys.
     * For example, {5:[], 7:[11,12]} gives {5,11,12}.
     */
    public static void dbLock(Map<Long, Set<Long>> lockKeys) {
        if(lockKeys == null || lockKeys.isEmpty()) {
            return;
        }
        //1、加所有加锁Key
        Set<Long> keys = new HashSet<>(10);
        for(Map.Entry<Long, Set<Long>> entry : lockKeys.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()) {
                keys.add(entry.getKey());
            } else {
                keys.addAll(entry.getValue());
            }
        }
        // The list is copied before existing ids are removed, so the final update covers every id.
        List keyList = new ArrayList(keys);

        // Existing ids are queried in batches of up to 1000 parameters and then removed from keys,
        // leaving only ids with no row yet.
        String sql = "select fid from t_eb_transaction where fid in(" + SqlBatchUtils.getBatchParamsSql(1000) + ")";
        List<Map<String, Object>> ids = SqlBatchUtils.batchQuery(sql, keyList);
        for (Map<String, Object> map : ids) {
            keys.remove(IDUtils.toLong(map.get("fid")));
        }

        List<Object[]> params = new ArrayList(keys.size());
        if(!keys.isEmpty()) {
            keys.forEach(f -> params.add(new Object[]{f}));
            // Each missing id is inserted with fcount set to the current row count. The not-in
            // filter skips ids already present, so duplicates are not inserted.
            DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_transaction (fid, fcount)  " +
                    "select a.fid, a.fcount FROM  " +
                    "(select fid, fcount from t_eb_transaction UNION select ?, count(fid) from t_eb_transaction) as a " +
                    " where a.fid not in (select fid from t_eb_transaction)" , params);
        }
        params.clear();
        keyList.forEach(f -> params.add(new Object[]{f}));
        // Increments the counter of every id, new or existing, within the caller's transaction.
        DB.executeBatch(BgBaseConstant.epm, "update t_eb_transaction set fcount = fcount + 1 where fid = ?", params);
    }

}
