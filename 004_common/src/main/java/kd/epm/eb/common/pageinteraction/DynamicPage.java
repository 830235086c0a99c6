/*
 * Keeps a Page model in the form's page cache under the key "page", stored as a serialized string
 * that getPage reads back. Both directions find the cache through getPageCache, which scans the
 * view's plugins. When no plugin supplies a cache, reads return null and writes are dropped.
 * Before storing, setPage runs check against the view on every element of every area.
 */
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public interface DynamicPage {


     default Page getPage(IFormView curview ) {
         if(getPageCache(curview)==null)
             return null;
        String cac=getPageCache(curview).get("page");
      if(cac!=null){
          return (Page) ObjectSerialUtil.deSerializedBytes(cac);
      }
      return null;

   }
    default void setPage(IFormView curview , Page page){
        setPage(curview,page,false);
    }
    default void setPage(IFormView curview , Page page, boolean isaddElement){
        if(getPageCache(curview)==null)
            return ;
        if(isaddElement) {
            // The flag only adds this model call ahead of the element checks, and its result is
            // discarded.
            curview.getModel().getDataEntity(true);
        }
        page.getAreaList().forEach(a->{
            a.getElementListList().forEach(e->{
                e.check(curview);
            });
        });
        getPageCache(curview).put("page",ObjectSerialUtil.toByteSerialized(page));
    }

     default IPageCache getPageCache(IFormView curview){
         FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
         IPageCache[] pageCache ={null};
         // Each AbstractFormPlugin overwrites the slot, so the cache of the last such plugin in
         // list order wins.
         for (IFormPlugin pl : curproxy.getPlugIns()) {
             if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                 pageCache[0] = AbstractFormPlugin.class.cast(pl).getPageCache();
             }
         }
         if(pageCache[0]==null)
             return null;
        return pageCache[0];
     }

}
