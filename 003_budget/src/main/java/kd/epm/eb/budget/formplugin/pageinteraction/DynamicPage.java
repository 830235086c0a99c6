/*
 * Keeps a Page model in a form view's page cache under the key "page", stored as serialized bytes;
 * setPage checks each element against the view before writing, and getPage reads the model back.
 * Both find the cache through getPageCache, so with no cache setPage stores nothing and getPage
 * returns null.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.page.model.Page;

public interface DynamicPage {
    default Page getPage(IFormView curview) {
        if (getPageCache(curview) == null) {
            return null;
        }
        String cac = getPageCache(curview).get("page");
        if (cac != null) {
            return (Page) ObjectSerialUtil.deSerializedBytes(cac);
        }
        return null;
    }

    default void setPage(IFormView curview, Page page) {
        setPage(curview,page,false);
    }

    default void setPage(IFormView curview, Page page,boolean isaddElement) {
        if (getPageCache(curview) == null) {
            return;
        }
        if(isaddElement){
            curview.getModel().getDataEntity(true);
        }
        // Every element of every area is checked against the view before the page is serialized,
        // so the stored copy is written only after those checks have run.
        page.getAreaList().forEach(a->{
            a.getElementListList().forEach(e->{
                e.check(curview);
            });
        });

        getPageCache(curview).put("page", ObjectSerialUtil.toByteSerialized(page));
    }

    default IPageCache getPageCache(IFormView curview) {
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        IPageCache pageCache = null;
        // The loop keeps overwriting, so the cache returned is the one from the last
        // AbstractFormPlugin among the view's plugins.
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                pageCache = (AbstractFormPlugin.class.cast(pl).getPageCache());
            }
        }
        if (pageCache == null) {
            return null;
        }
        return pageCache;
    }
}
