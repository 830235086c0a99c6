/*
 * Serializes work across processes with DLock distributed locks, each named by the class name plus
 * a caller key, and can wrap that work in a DbUtils transaction handle. Mutex records are kept as
 * JSON in a shared cache with a two-hour expiry. lock is the core: the other locking methods
 * delegate to it, and removeMutexPojoList removes cache entries while holding a lock. Cache keys
 * for mutexes are built by getPrefixKeyString, a separate scheme from the lock names.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class LockUtils {

    private static final Log log = LogFactory.getLog(LockUtils.class);
    //等待时间30秒
    public static final long MAX_TRY_LOCK_TIME_LONG = 30000L;
    public static final String PREFIX_STRING = LockUtils.class.getName();
    /**
     * Mutex cache entries written by setMutexList expire after this many MAX_MUTEX_TIME_UNIT
     * units, that is two hours.
     */
    public static final int MAX_MUTEX_TIME_INT = 2;
    public static final TimeUnit MAX_MUTEX_TIME_UNIT = TimeUnit.HOURS;

    /**
     * The transaction handle runs inside the lock, so the transactional work happens while the
     * lock is held. finallyConsumer gets true only when locking and the supplier both returned
     * normally, and false when anything threw.
     */
    public static <T> T lockWithTxHandle(String keyString, Supplier<T> supplier, Consumer<Boolean> finallyConsumer) {
        boolean notRollbackBackBoolean = false;
        try {
            T t = lock(keyString, () -> {
                return DbUtils.txHandle(supplier);
            });
            notRollbackBackBoolean = true;
            return t;
        }finally {
            if (finallyConsumer != null) {
                finallyConsumer.accept(notRollbackBackBoolean);
            }
        }
    }

    public static <T> T lockWithTxHandle(String keyString, Supplier<T> supplier) {
        return lockWithTxHandle(keyString, supplier, null);
    }

    public static void lockWithTxHandle(String keyString, Runnable runnable) {
        lockWithTxHandle(keyString, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Uses the same prefix as lock, so passing the same keyString releases that lock.
     */
    public static void forceUnlock(String keyString) {
        DLock.forceUnlock(new String[]{
                PREFIX_STRING + keyString
        });
    }

    public static List<MutexPojo> setMutexList(List<MutexPojo> mutexPojoList) {
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }

        // Each record is stored as JSON under its own key with the two-hour expiry.
        for (MutexPojo mutexPojo : mutexPojoList) {
            Cache.get().set(mutexPojo.getKeyString(), JsonUtils.getJsonString(mutexPojo), MAX_MUTEX_TIME_INT, MAX_MUTEX_TIME_UNIT);
        }

        return mutexPojoList;
    }

    public static List<MutexPojo> getMutexList(List<String> keyStringList) {
        if (CollectionUtils.isEmpty(keyStringList)) {
            return null;
        }

        // Keys with a missing or blank cached value are dropped, so the result can be shorter than
        // the key list. Found records keep key order.
        return keyStringList.stream()
                .map(item -> {
                    String valueString = Cache.get().get(item);
                    if (StringUtils.isBlank(valueString)) {
                        return null;
                    }
                    return JsonUtils.readValue(valueString, MutexPojo.class);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static void removeMutexPojoList(String lockKeyString, List<String> keyStringList) {
        if (CollectionUtils.isEmpty(keyStringList)) {
            return;
        }

        lock(lockKeyString, () -> {
            keyStringList.forEach(item -> Cache.get().remove(item));
        });
    }

    public static <T> List<String> getPrefixKeyStringList(String prefixKeyString, List<T> keyStringList) {
        return keyStringList.stream()
                .map(item -> getPrefixKeyString(prefixKeyString, item))
                .collect(Collectors.toList());
    }

    public static <T> String getPrefixKeyString(String prefixKeyString, T key) {
        // For example, prefix "plan" and key 5 give the class name followed by "_plan_5".
        return PREFIX_STRING + "_" + prefixKeyString + "_" + ObjUtils.getString(key);
    }

    public static <T> T lock(String keyString, Long maxWaitTimeLong, Supplier<T> supplier) {
        DLock lock = DLock.create(PREFIX_STRING + keyString);
        try {
            // A null or non-positive wait falls back to MAX_TRY_LOCK_TIME_LONG. A failed tryLock
            // raises KDBizException, so the supplier runs only while the lock is held.
            if (maxWaitTimeLong == null || maxWaitTimeLong <= 0) {
                maxWaitTimeLong = MAX_TRY_LOCK_TIME_LONG;
            }
            if(!lock.tryLock(maxWaitTimeLong)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式锁失败,请稍后重试", "MutexUtils_1", "epm-eb-common"));
            }

            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    public static <T> T lock(String keyString, Supplier<T> supplier) {
        return lock(keyString, null, supplier);
    }

    public static void lock(String keyString, Runnable runnable) {
        lock(keyString, null, () -> {
            runnable.run();
            return null;
        });
    }
}
