/*
 * Drops every cached model through ModelCacheContext, then the current context entry, and logs it,
 * so the next use of any model reloads it.
 */
package kd.epm.eb.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 体系缓存更新服务：费用预算体系维度变化后清除全部体系缓存，下次使用时重新加载
 */
public class BcmCacheUpdateServiceImpl {

    private static final Log log = LogFactory.getLog(BcmCacheUpdateServiceImpl.class);

    public void publishClearAllCacheByType() {
        ModelCacheContext.removeAllModel();
        ModelCacheContext.remove();
        log.info("budget-cache-log : clear all model cache.");
    }
}
