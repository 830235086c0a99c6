package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

/**
 * Page cache keys shared by the data lock case page and its entity page.
 */
public interface DataLockPageCache {

    /**
     * 当前选中方案的按钮标识.
     */
    String CURR_CASE_KEY = "currCaseKey";

    /**
     * 方案按钮：按钮标识 -> 方案（Base64 序列化）.
     */
    String CASE_BUTTON_CACHE = "caseButtonCache";

    /**
     * 实体树根节点（与 LazyTreeContainer 缓存根节点的标识一致）.
     */
    String CACHE_ROOT = "cacheRoot";
}
