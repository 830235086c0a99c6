/*
 * Forwards a sub page's message to its parent view, where each MainPage plugin dispatches it using
 * the parent's page pool; a view with no parent sends nothing.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 动态容器里的子页面
 */
public interface SubPage extends InteractivePage {

    @Override
    default void sendMsg(IFormView curview ,CommandParam com){
        IFormView pv = curview.getParentView();
        if(pv==null){
            return;
        }
        FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e->{
            if(MainPage.class.isAssignableFrom(e.getClass())){
                // The parent is passed as the current view, so the parent's cache and page id are
                // the ones used.
                MainPage.class.cast(e).disPatchMsg(pv,com);
            }
        });
        curview.sendFormAction(pv);
    }

}
