/*
 * A single-member selection edit: when its dialog closes, it writes the returned record's id into
 * the bound field and stores the same id as a string in the page cache under the field key.
 * Afterwards it calls destory on each plugin of the view that is an AbstractTemplateBasePlugin.
 */
package kd.epm.eb.budget.formplugin.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;

public class DimSingleBasedataedit extends BasedataEditSingleMemberF7 {

    public DimSingleBasedataedit() {

    }

    public DimSingleBasedataedit(boolean isDetail) {
        // If isDetail is false, the inherited default form id is kept.
        if (isDetail) {
            setFormId("eb_singlemember_rate");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();

        IPageCache pageCache = this.getView().getService(IPageCache.class);

        // A null return means nothing was chosen, so the model and cache are left unchanged, but
        // the cleanup still runs.
        if (null != dynamicObject) {
            this.getModel().setValue(this.getFieldKey(), dynamicObject.get("id"));
            pageCache.put(this.getFieldKey(), dynamicObject.get("id").toString());
        }
        destory();
    }
    protected void destory() {
        FormViewPluginProxy curproxy = getView().getService(FormViewPluginProxy.class);
        for (IFormPlugin pl : curproxy.getPlugIns()){
            // isAssignableFrom also matches subclasses, not only that exact class.
            if (AbstractTemplateBasePlugin.class.isAssignableFrom(pl.getClass())){
                pl.destory();
            }
        }
    }


}
