package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;

/**
 * Report edit lock for the pages that open one report at a time: the page asks for the lock of
 * the report it shows (getMutexKey), keeps the held key in its page cache under
 * "eb_rpt_mutexkey", and becomes read only when another user holds it.
 */
public interface IRptMutexSupport {

    /** page cache key of the held lock, and name of the app cache that holds all report locks */
    String RPT_MUTEX_KEY = "eb_rpt_mutexkey";

    IFormView getView();

    /**
     * 报表锁定键
     * @return
     */
    String getMutexKey();

    /**
     * 是否需要加锁
     * @return
     */
    default boolean isNeedMutexLock() {
        return true;
    }

    /**
     * 加锁成功可编辑，失败只读
     * @param enable
     */
    default void setEnable(boolean enable) {
        getView().setEnable(enable, "save");
    }

    default AppCacheMutexRequestService getAppCacheMutexRequestService() {
        return new AppCacheMutexRequestService(getView(), RPT_MUTEX_KEY);
    }

    /**
     * 报表加锁：释放之前持有的锁，请求当前报表的锁
     */
    default void processMutex() {
        if (!isNeedMutexLock()) {
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        AppCacheMutexRequestService mutexService = getAppCacheMutexRequestService();
        String heldKey = pageCache.get(RPT_MUTEX_KEY);
        String mutexKey = getMutexKey();
        if (StringUtils.isNotEmpty(heldKey) && !heldKey.equals(mutexKey)) {
            mutexService.releaseMutexLock(heldKey, true);
            pageCache.remove(RPT_MUTEX_KEY);
        }
        if (StringUtils.isEmpty(mutexKey)) {
            return;
        }
        boolean success = mutexService.requestMutex(mutexKey,
                ResManager.loadKDString("用户 %s 正在编辑该报表，只能查看。", "IRptMutexSupport_0", "epm-eb-formplugin"));
        if (success) {
            pageCache.put(RPT_MUTEX_KEY, mutexKey);
        }
        setEnable(success);
    }
}
