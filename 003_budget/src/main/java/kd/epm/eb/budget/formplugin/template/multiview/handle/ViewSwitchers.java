/*
 * Switches the template between view tabs by mapping a tab key to a handler class, creating a new
 * handler and running it, then storing the key in the page cache under TAB_CACHE_KEY. That cached
 * key lets a repeat request for the current tab be skipped unless forced.
 */
package kd.epm.eb.budget.formplugin.template.multiview.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess;

public class ViewSwitchers {
    public static final String TAB_CACHE_KEY = "tab_current_key";
    public static final String TAB_SYTLE_VIEW = "tab_style";
    public static final String TAB_MEMB_VIEW = "tab_memb";
    public static final String TAB_CROSS_VIEW = "tab_cross";
    public static final String TAB_FORMULA_VIEW = "tab_formula";


    /**
     * The key is cached only after handleView returns, so a failing handler leaves the previous
     * tab recorded. When not forced, tabKey must be non-null, since equals is called on it.
     */
    public void switchView(String tabKey, MultiViewTemplateProcess plugin, String spreadKey, boolean isforceExec) {
        if (!isforceExec) {
            if (tabKey.equals(getCurrentTabKey(plugin))) {
                return;
            }
        }
        ViewFactory.getViewInstance(tabKey).handleView(plugin, spreadKey);
        plugin.getPageCache().put(TAB_CACHE_KEY, tabKey);
    }

    private String getCurrentTabKey(MultiViewTemplateProcess plugin) {
        return plugin.getPageCache().get(TAB_CACHE_KEY);
    }

    /**
     * 视图标签与处理类的映射
     */
    static class ViewFactory {
        /**
         * Filled once when the class loads; only the style, member and cross tabs are registered,
         * so TAB_FORMULA_VIEW and any other key reach the KDBizException below.
         */
        private static final Map<String, Class<? extends IViewHandle>> views = new HashMap<>();

        static {
            views.put(TAB_SYTLE_VIEW, StyleViewHandle.class);
            views.put(TAB_MEMB_VIEW, MemberViewHandle.class);
            views.put(TAB_CROSS_VIEW, MembCrossViewHandle.class);
        }

        static IViewHandle getViewInstance(String tabKey) {
            Class<? extends IViewHandle> clazz = views.get(tabKey);
            if (clazz != null) {
                try {
                    // Each switch builds a new handler through its no-argument constructor, so no
                    // handler state carries over between switches.
                    return clazz.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
            throw new KDBizException(ResManager.loadResFormat("未找到视图%s对应支持的处理方式!", "ViewSwitchers_0", "epm-eb-budget", tabKey));
        }
    }
}
