/*
 * Form plugin for editing a report attachment record that holds a remark and an attachment count.
 * When the form opens, it sets the remark caption. A new record is filled from the caller's custom
 * parameters. After binding, the dirty flag is cleared and the starting attachment count is stored
 * in the page cache. Saving is blocked when both the remark and the count are empty. A successful
 * save returns the remark to the parent form and closes this one. On close, the attachment count
 * is written straight to the table if it has changed.
 */
package kd.epm.eb.budget.formplugin.report.attachment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <h3>报表附件编辑</h3>
 */
public class EbReportAttachmentPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the attachment count as it stood after binding. beforeClosed compares
     * against this value.
     */
    private static final String ATTACHMENT_COUNT = "attachment_count";

    @Override
    public void initialize() {
        super.initialize();
        //设置界面控件文字
        setControlTilte();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValues();
    }

    /**
     * Clearing the dirty flag here means values filled in during creation do not count as changes.
     * beforeClosed then only reacts to edits made after binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 重置脏数据标记
        getModel().setDataChanged(false);
        //页面缓存附件个数，用于关闭时比较是否需要更新后台
        getPageCache().put(ATTACHMENT_COUNT, String.valueOf((getModel().getValue("attachmentcount"))));
    }

    /**
     * The custom-parameter casts assume the caller passed Long ids and String keys; another type
     * throws ClassCastException. Fields are filled only for ADDNEW, so an existing record keeps
     * its stored values.
     */
    private void initValues(){
        IDataModel model=this.getModel();
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        Long modelId = (Long) fromShowParams.getCustomParam("modelId");
        Long templateId=(Long) fromShowParams.getCustomParam("templateId");
        String membersKey=(String)fromShowParams.getCustomParam("membersKey");
        Object taskProId=fromShowParams.getCustomParam("taskproid");
        String type=(String)fromShowParams.getCustomParam("type");

        if (fromShowParams.getStatus()== OperationStatus.ADDNEW){
            //初始化模型数据
            model.setValue("number",templateId+"_number");//报表附件编码
            model.setValue("name",templateId+"_name");//报表附件名称
            model.setValue("type",type);//类型
            model.setValue("modelid_id",modelId);//模型ID
            // taskproid may arrive as any type, so it is parsed from its text form. A missing
            // value throws NullPointerException, and non-numeric text throws
            // NumberFormatException.
            model.setValue("taskproid_id",Long.parseLong(taskProId.toString()));//任务周期ID
            model.setValue("templateId_id",templateId);//模板ID
            model.setValue("memberskey",membersKey);//维度组合
            model.setValue("creator_id", UserUtils.getUserId());//获取当前登录用户
            model.setValue("createtime", TimeServiceHelper.now());//获取当前系统时间
        }
    }


    /*
     * 根据类型动态设置附注控件标题文字
     */
    private void  setControlTilte(){
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        String type=(String)fromShowParams.getCustomParam("type");
        String caption=ResManager.loadKDString("附注：", "ReportAttachmentPlugin_0", "epm-eb-formplugin");
        // Only the template type wraps the base caption in the "%1" format resource; every other
        // type, including null, keeps the plain caption.
        if (AttachementTypeEnum.TEMPLATE.getValue().equals(type)){
            caption= ResManager.loadResFormat("报表%1","ReportAttachmentPlugin_2","epm-eb-formplugin",new Object[]{caption});
        }
        // The caption is registered only under the default language.
        LocaleString captionLocal=new LocaleString();
        captionLocal.put(Lang.defaultLang().toString(),caption);

        TextEdit edit=(TextEdit)this.getView().getControl("remark");
        edit.setCaption(captionLocal);
    }

    /**
     * 操作后事件，保存时触发
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the "save" operation is handled; other operation keys pass through untouched.
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("save")) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if (issuccess){
                //返回修改后的备注信息
                Map<String,Object> backData=new HashMap<>(16);
                String memberskey = (String) getView().getFormShowParameter().getCustomParam("memberskey");//获取维度组合
                String tagType = (String) getView().getFormShowParameter().getCustomParam("type");//获取类型
                backData.put("memberskey",memberskey);
                backData.put("type",tagType);
                backData.put("remark", getModel().getValue("remark"));
                // The map is serialized to a Base64 string, so the parent has to deserialize it
                // the same way to read memberskey, type and remark.
                getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                //关闭界面
                getView().close();
            }else{
                // On a failed validation the form stays open so the user can correct the input.
                getView().showErrorNotification(ResManager.loadKDString("保存失败", "ReportAttachmentPlugin_3", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 页面关闭前事件，附件个数变化时更新到附件表
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close, including after a successful save. The update only happens when the
        // data is dirty and the count differs from the cached value.
        super.beforeClosed(e);
        //模型数据发生变化才检查附件个数
        if (getModel().getDataChanged()){
            //当前附件个数
            String attachmentCount= String.valueOf(getModel().getValue("attachmentcount"));
            //与缓存中记录的原附件个数比较
            if (!attachmentCount.equals(getPageCache().get(ATTACHMENT_COUNT))){
                //根据ID更新附件个数
                Object id = getModel().getValue("id");
                // Writes directly through the "epm" route by record id, bypassing the form's own
                // save, so the stored count follows uploads even if the user never saves.
                DB.execute(DBRoute.of("epm"), "update t_eb_reportattachment set fattachmentcount=? where fid=?", new Object[]{attachmentCount, id});
            }
        }
    }

    /**
     * 操作前事件，校验附注和附件不能同时为空
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();//获取当前操作事件
        if (type.equals("save")) {
            String remark  = this.getModel().getDataEntity().getString("remark");//获取附注
            int count      = this.getModel().getDataEntity().getInt("attachmentcount");//获取附件数量
            // isEmpty treats null and "" as empty but not whitespace, so a remark of only spaces
            // lets the save through with zero attachments.
            if(StringUtils.isEmpty(remark)&&count==0){
                this.getView().showErrorNotification(ResManager.loadKDString("附注和附件信息不能同时为空。",
                        "EbReportAttachmentPlugin_1","epm-eb-budget"));
                // Cancelling here stops the save, so afterDoOperation sees no successful result
                // for it.
                e.cancel=true;
            }
        }
    }
}
