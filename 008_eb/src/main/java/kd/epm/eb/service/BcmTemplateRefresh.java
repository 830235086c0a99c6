/*
 * Finds an open template list page and makes each of its plugins reload. The page is reached
 * through the template page's main view when that page is known. Each plugin reloads through
 * IRefreshList, or else through a public refreshList method found by reflection.
 */
package kd.epm.eb.service;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.list.IRefreshList;

/**
 * 模板关闭后刷新打开它的模板列表页面
 */
public class BcmTemplateRefresh {

    /**
     * @param listPageID 模板列表页面ID
     * @param pageId 模板页面ID
     */
    public void refresh(String listPageID, String pageId) {
        if (StringUtils.isEmpty(listPageID)) {
            return;
        }
        IFormView view = StringUtils.isEmpty(pageId) ? null : SessionManager.getCurrent().getView(pageId);
        // With no template page id, or no view for it, the list page is looked up in the session
        // by its own id.
        IFormView listView = view != null && view.getMainView() != null ? view.getMainView().getView(listPageID)
                : SessionManager.getCurrent().getView(listPageID);
        if (listView == null) {
            return;
        }
        FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
        if (pluginProxy != null && pluginProxy.getPlugIns() != null) {
            for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
                if (plugin instanceof IRefreshList) {
                    ((IRefreshList) plugin).refresh();
                } else {
                    // Plugins that have no refreshList method are skipped silently inside
                    // refreshList.
                    refreshList(plugin);
                }
            }
        }
        // The list view's form action is sent only through a found template view; a list reached
        // straight from the session gets none here.
        if (view != null) {
            view.sendFormAction(listView);
        }
    }

    /**
     * 预算模板列表实现的刷新接口（refreshList）不在本工程可见范围内，按方法名调用
     */
    private void refreshList(IFormPlugin plugin) {
        try {
            plugin.getClass().getMethod("refreshList").invoke(plugin);
        } catch (NoSuchMethodException e) {
            // 不是可刷新的列表
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside refreshList arrives wrapped, so the message shows its
            // cause.
            throw new KDBizException(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }
}
