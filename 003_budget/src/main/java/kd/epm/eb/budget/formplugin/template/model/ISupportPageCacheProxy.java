package kd.epm.eb.budget.formplugin.template.model;

import kd.bos.form.IPageCache;

/**
 * Implemented by objects that hand out a page cache, such as its proxy.
 */
public interface ISupportPageCacheProxy {

    /**
     * 获取 page 缓存代理对象
     *
     * @return 缓存代理对象
     */
    IPageCache getPageCache();

}
