/*
 * Backs a dialog where the user enters a data area range for a template and confirms it. The
 * dialog prefills the area from the caller's custom parameter "area" and validates the entered
 * range on confirm. If the range overlaps existing areas, it asks for confirmation first. To apply
 * the area, it publishes the area to the parent form and notifies the parent's communicating
 * plugins. It closes only when the parent has written "true" under "areasetting" in its page
 * cache.
 */
package kd.epm.eb.budget.formplugin.template.multiview;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

public class TemplateDataAreaSettingPlugin extends AbstractTemplateBasePlugin {

    private static final String PAGEID = "pageId";

    @Override
    public void initialize() {
        super.initialize();
        // The confirm button lives on the "toolbarap" toolbar, so itemClick receives its clicks
        // only after this registration.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The area passed in by the opening form is shown as the initial value. An empty or
        // missing parameter leaves the field blank.
        String area = (String) getFormCustomParam("area");
        if (StringUtils.isNotEmpty(area)) {
            this.getModel().setValue("area",area);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_confirm":
                String area = (String) this.getModel().getValue("area");
                // A validation failure throws, so neither the overlap check nor the apply step
                // runs. When overlaps exist, applying waits for confirmCallBack.
                checkValidata(area);
                if(!willBePredicate(area)){
                    doHandleAreaSetting();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        switch (key) {
            case "changearea_comfirm":
                // Any result other than Yes closes the dialog and discards the change.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    doHandleAreaSetting();
                }else{
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs after sendMsg2Parent, because the "areasetting" flag is read from the parent's page
     * cache only after the parent plugins have been notified. If the flag is missing or not
     * "true", the dialog stays open.
     */
    private void doHandleAreaSetting(){
        sendMsg2Parent();
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        String success = pageCache.get("areasetting");
        if(success!=null && "true".equals(success)){
            getView().close();
        }
    }

    // Returns true when the area overlaps existing ones and a confirmation has been shown instead
    private boolean willBePredicate(String area) {
        TemplateModel template = getTemplateModel();
        List<AreaRangeEntry> entries = template.findOverlapAreaByAreas(area);
        if(entries.isEmpty()){
            return false;
        }
        // With a single overlap, the message names that one old range. With several, their ranges
        // are joined with commas, so "A1:B2" and "C1:D2" become "A1:B2,C1:D2". Both paths use the
        // same callback id that confirmCallBack handles.
        if(entries.size()==1){
            getView().showConfirm(ResManager.loadResFormat("已存在数据区域，是否确定将原数据区域%1修改为新数据区域%2？", "TemplateDataAreaSettingPlugin_0", "epm-eb-budget", entries.get(0).getAreaRange(), area), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changearea_comfirm", this));
        }else {
            getView().showConfirm(ResManager.loadResFormat("是否清除原数据区域%1的所有设置，新增数据区域%2？", "TemplateDataAreaSettingPlugin_1", "epm-eb-budget", String.join(",", Lists.transform(entries,entry->entry.getAreaRange())), area), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changearea_comfirm", this));
        }
        return true;
    }

    /**
     * The only checks are that the area is non-empty and contains a colon. "A1B5" is rejected,
     * while "A1:B5" passes without its cell references being checked.
     */
    private void checkValidata(String area) {
        String msg = "";
        if (StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "TemplateDataAreaSettingPlugin_2", "epm-eb-budget");
        } else if (area.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "TemplateDataAreaSettingPlugin_3", "epm-eb-budget");
        }
        if (StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }

    }

    private void sendMsg2Parent() {
        IFormView pv = getView().getParentView();
        String area = (String) this.getModel().getValue("area");
        // The area is set on the parent's show parameter before the plugins are notified, so it is
        // already in place when communicateMsg runs.
        pv.getFormShowParameter().setCustomParam("area", area);
        FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
        // Every plugin of the parent form that implements ICommunicateBtwForm is called, in the
        // order the proxy returns them. Other plugins are skipped.
        proxy.getPlugIns().forEach(e -> {
            if (ICommunicateBtwForm.class.isAssignableFrom(e.getClass())){
                ICommunicateBtwForm.class.cast(e).communicateMsg();
            }
        });

        getView().sendFormAction(pv);

    }
}
