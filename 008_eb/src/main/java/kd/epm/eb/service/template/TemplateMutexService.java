/*
 * Keeps one editing holder per template in the application cache. lock writes the current user id
 * under a key built from the model id and template number, and unlock removes it. Both read the
 * holder and act on it inside one class-level synchronized block, so within this JVM the check and
 * the write happen together. A user who already holds the lock can lock again.
 */
package kd.epm.eb.service.template;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;

/**
 * 模板编辑互斥：按体系+模板编码在应用缓存中记录持有者，同一时间只允许一个用户编辑模板
 */
public class TemplateMutexService {

    private static final Log log = LogFactory.getLog(TemplateMutexService.class);

    /**
     * Example key for model 10 and template T01: eb_template_mutex_10_T01.
     */
    private static final String MUTEX_KEY_PREFIX = "eb_template_mutex_";

    /**
     * 加锁
     * @return 当前用户持有锁返回 true；已被其他用户锁定返回 false
     */
    public boolean lock(String templateNumber, Long modelId) {
        String key = getKey(templateNumber, modelId);
        // The user id is compared as a string against the cached holder.
        String user = String.valueOf(UserUtils.getUserId());
        synchronized (TemplateMutexService.class) {
            String holder = AppCacheServiceHelper.getString(key);
            // The same user already holding the key passes and rewrites it, so locking again
            // succeeds.
            if (holder != null && !holder.equals(user)) {
                log.info("template mutex locked by other user, key=" + key + ", holder=" + holder);
                return false;
            }
            AppCacheServiceHelper.put(key, user);
            return true;
        }
    }

    /**
     * 解锁，只释放当前用户持有的锁
     * @return 锁已释放（或本无锁）返回 true
     */
    public boolean unlock(String templateNumber, Long modelId) {
        String key = getKey(templateNumber, modelId);
        String user = String.valueOf(UserUtils.getUserId());
        synchronized (TemplateMutexService.class) {
            String holder = AppCacheServiceHelper.getString(key);
            // Only a holder belonging to another user blocks the unlock; removing a key that is
            // not there still returns true.
            if (holder != null && !holder.equals(user)) {
                return false;
            }
            AppCacheServiceHelper.remove(key);
            return true;
        }
    }

    private String getKey(String templateNumber, Long modelId) {
        // A null modelId or template number is written as "null" in the key by string
        // concatenation.
        return MUTEX_KEY_PREFIX + modelId + '_' + templateNumber;
    }
}
