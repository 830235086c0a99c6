package kd.epm.eb.service;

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
        IFormView listView = view != null && view.getMainView() != null ? view.getMainView().getView(listPageID)
                : SessionManager.getCurrent().getView(listPageID);
        if (listView == null) {
            return;
        }
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) listView.getService(FormViewPluginProxy.class);
        if (pluginProxy != null && pluginProxy.getPlugIns() != null) {
            for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
                if (plugin instanceof IRefreshList) {
                    ((IRefreshList) plugin).refresh();
                }
            }
        }
        if (view != null) {
            view.sendFormAction(listView);
        }
    }
}
