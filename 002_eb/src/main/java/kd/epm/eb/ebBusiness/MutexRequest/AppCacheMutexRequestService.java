/*
 * Keeps edit locks in one map held in the application cache under the owner key. Each lock key
 * maps to a value made of the page id and the user name, joined by "#####". A request adds entries
 * or takes them over and reports the users who hold the rest. A release removes entries,
 * optionally only when the current page recorded them, and a forced release drops the current
 * user's entries or the whole map. Every read-modify-write of the map runs while holding the class
 * monitor, so calls are serialized only within one process.
 */
package kd.epm.eb.ebBusiness.MutexRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;

/**
 * app cache 单机互斥锁。
 * 注意：仅支持单机多开锁，分布式失效。
 */
public class AppCacheMutexRequestService {

    /**
     * Supplies the page id, parent view, page cache and notifications; when null,
     * batchRequestMutex grants every request without recording anything.
     */
    private IFormView iFormView;

    /**
     * 锁的归属对象Id，最多一个实例。
     * 给调用者自行管理以实现不同的锁语义。
     */
    private String mutexCacheKey;

    private Log logger = LogFactory.getLog(AppCacheMutexRequestService.class);

    /**
     * An empty mutexCacheKey makes both requests and releases return true without touching the
     * cache.
     */
    public AppCacheMutexRequestService(IFormView iFormView, String mutexCacheKey) {
        this.iFormView = iFormView;
        this.mutexCacheKey = mutexCacheKey;
    }

    /**
     * 请求锁
     * @param mutexKey  锁key
     * @return 请求是否成功
     */
    public boolean requestMutex(String mutexKey) {
        return this.requestMutex(mutexKey, null);
    }

    /**
     * 请求锁
     * @param mutexKey  锁key
     * @param failTips  锁定提示，中间需要放占位符 %s
     * @return 请求是否成功
     */
    public boolean requestMutex(String mutexKey, String failTips) {
        return this.batchRequestMutex(Collections.singleton(mutexKey), failTips);
    }

    /**
     * 制定批量锁。
     * @param mutexKeys 批量锁key
     * @return 锁定结果，任一key被其他用户锁定则为false
     */
    public boolean batchRequestMutex(Set<String> mutexKeys) {
        return this.batchRequestMutex(mutexKeys, null);
    }

    /**
     * 制定批量锁。
     * @param mutexKeys 批量锁key
     * @param failTips  锁定提示，中间需要放占位符 %s
     * @return 锁定结果，任一key被其他用户锁定则为false
     */
    public boolean batchRequestMutex(Set<String> mutexKeys, String failTips) {
        // These cases count as granted with nothing stored; an empty key set passes this check,
        // loops zero times and also returns true.
        if(StringUtils.isEmpty(mutexCacheKey)
                || mutexKeys == null
                || getView() == null) {
            return true;
        }

        // The monitor is the class object, so all instances share it and their get-modify-put
        // steps on the map cannot interleave.
        synchronized (AppCacheMutexRequestService.class) {
            Map<String, String> mutexCache = AppCacheServiceHelper.get(this.getMutexCacheKey(), Map.class);
            if(null == mutexCache) {
                mutexCache = new HashMap<>(16);
            }

            //获取点击按钮用户名
            String currentUser = RequestContext.get().getUserName();
            Set<String> lockHolders = new HashSet<>(16);
            boolean updateCache = false;
            //初始成功
            boolean success = true;
            for(String mutexKey : mutexKeys) {
                //key已存在则判断
                if(mutexCache.containsKey(mutexKey)) {
                    //map里有数据 并获取
                    String info = mutexCache.get(mutexKey);
                    // Slice 0 is the page id that took the lock and slice 1 is the user name.
                    String[] infoSlices = info.split("#####");
                    String pageId = infoSlices[0];
                    //点击按钮的parentView 看是否有效
                    if(!ObjectUtils.isEmpty(getView().getParentView()) && getView().getParentView().existView(pageId)) {
                        // The same user holding the key in another live page is no conflict: the
                        // entry is left as it is and success is unchanged.
                        if(!currentUser.equals(infoSlices[1])) {
                            lockHolders.add(infoSlices[1]);
                            // A conflict does not stop the loop, so free keys are still claimed.
                            // For keys {A, B} with A held by u2 in a live page, B is written for
                            // this page, the result is false and the tip names [u2].
                            success = false;
                            logger.info("batchRequestMutex failed, mutexKey=" + mutexKey + ",currentUser=" + currentUser + ",info=" + mutexCache.get(mutexKey));
                        }
                    } else {
                        //pageId无效则由当前页面接管
                        mutexCache.put(mutexKey, getView().getPageId() + "#####" + currentUser);
                        // updateCache makes the map be written back only when an entry was added
                        // or taken over.
                        updateCache = true;
                        logger.info("batchRequestMutex invalid pageId, remove mutexKey=" + mutexKey + ",currentUser=" + currentUser + ",info=" + mutexCache.get(mutexKey));
                    }
                } else {
                    //添新key
                    mutexCache.put(mutexKey, getView().getPageId() + "#####" + currentUser);
                    updateCache = true;
                    logger.info("batchRequestMutex updated mutexKey=" + mutexKey + ",value=" + getView().getPageId() + "#####" + currentUser);
                }
            }

            //实际有更新
            if(updateCache) {
                AppCacheServiceHelper.put(getMutexCacheKey(), mutexCache);
            }

            if(!lockHolders.isEmpty()) {
               // The holder set is passed as one format argument, so the message shows its
               // toString, such as "[u2, u3]".
               String infos = failTips == null ?
                        ResManager.loadResFormat("用户 %1 正在编辑，只能查看。", "AppCacheMutexRequestService_0", "epm-eb-spread", (new Object[]{ lockHolders })) :
                        String.format(failTips, lockHolders);

               // The message is kept in the page cache under "excellock" and shown as a tip for
               // 3000 ms.
               getView().getPageCache().put("excellock", infos);
                getView().showTipNotification(infos, 3000);
            }

            return success;
        }
    }

    /**
     * 释放锁
     * @param mutexKey       锁，在锁定归属对象下确定锁。
     * @param ischeckview   是否校验锁定页面为当前页面。
     * @return boolean
     */
    public boolean releaseMutexLock(String mutexKey, boolean ischeckview) {
        return this.batchReleaseMutexLock(Collections.singleton(mutexKey), ischeckview);
    }

    /**
     * 批量释放锁
     * @param mutexKeys      锁，在锁定归属对象下确定锁。
     * @param ischeckview   是否校验锁定页面为当前页面。
     * @return boolean
     */
    public boolean batchReleaseMutexLock(Set<String> mutexKeys, boolean ischeckview) {
        if(StringUtils.isEmpty(mutexCacheKey)
                || mutexKeys == null
                || mutexKeys.isEmpty()) {
            return true;
        }

        // Becomes true once at least one key is removed; it stays false when no key is found or
        // every key is skipped by the page check.
        boolean success = false;

        synchronized (AppCacheMutexRequestService.class) {
            Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
            for(String mutexKey : mutexKeys) {
                if(mutexCache != null && mutexCache.get(mutexKey) != null) {
                    String info = mutexCache.get(mutexKey);
                    String[] infoSlices = info.split("#####");
                    String pageId = this.getView().getPageId(); //当前页面的pageId
                    //通过pageid校验
                    //不通过则不移除
                    //当ischeckview=false，则不用走校验分支
                    if(ischeckview && !infoSlices[0].equals(pageId)) {
                        logger.info("batchReleaseMutexLock missed removing mutexKey=" + mutexKey + ", ischeckview=" + ischeckview + ", currentUser=" + RequestContext.get().getUserName());
                    } else {
                        mutexCache.remove(mutexKey);
                        success = true;
                        logger.info("batchReleaseMutexLock removed mutexKey=" + mutexKey + ", currentUser=" + RequestContext.get().getUserName());
                    }
                }
            }
            // Written back even when nothing was removed, so a missing map is stored again as
            // null.
            AppCacheServiceHelper.put(getMutexCacheKey(), mutexCache);
        }

        return success;
    }

    /**
     * Drops locks without any page check: the whole map when isClearAll is true, otherwise every
     * entry whose holder is the current user, in any page.
     */
    public void forceReleaseMutex(boolean isClearAll) {
        synchronized (AppCacheMutexRequestService.class) {
            Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
            String userName = RequestContext.get().getUserName();

            if (isClearAll) {
                logger.info(userName + " forceReleaseMutex clearAll: mutexKey=" + mutexCache);
                // Storing null empties the owner key; the next request starts from a new empty
                // map.
                AppCacheServiceHelper.put(getMutexCacheKey(), null);
            } else {
                // Matching the "#####" plus user name suffix picks out this user's entries; for
                // user u1, "p1#####u1" is removed and "p1#####u2" is kept.
                String lockSufix = "#####" + userName;
                logger.info(userName + " forceReleaseMutex: mutexKey=" + mutexCache);
                if (mutexCache != null) {
                    Iterator<Map.Entry<String,String>> it = mutexCache.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,String> entry = it.next();
                        if (entry != null && entry.getValue() != null && entry.getValue().endsWith(lockSufix)) {
                            // Removing through the iterator keeps the entry-set walk valid while
                            // the map shrinks.
                            it.remove();
                        }
                    }
                    AppCacheServiceHelper.put(getMutexCacheKey(), mutexCache);
                }
            }
        }
    }

    //多个锁要有一个唯一的key
    private String getMutexCacheKey() {
        return mutexCacheKey;
    }

    private IFormView getView() {
        return iFormView;
    }

    /**
     * Rebinds the instance to another view, so later requests record that view's page id and check
     * its parent view.
     */
    public void setiFormView(IFormView iFormView){
        this.iFormView = iFormView;
    }
}
