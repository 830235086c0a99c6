/*
 * Runs the form for a remark-and-attachment record tied to a report process, for a single cell or
 * for the whole report depending on the "type" parameter. Custom parameters from the opening form
 * supply the process id, area range, member key and type. On a new record these fill the number,
 * name and owner fields. On load, the content panel is locked when the process is underway or
 * completed, or when the form was opened read-only. Saving needs a remark or at least one
 * attachment. A successful save sends the key values and the remark back to the parent as a Base64
 * map and closes the form, and on close a changed attachment count is written directly to the
 * table.
 */
package kd.epm.eb.formplugin.report.reportview;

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
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

public class ReportAttachmentPlugin extends AbstractFormPlugin {

    /**
     * Serves both as the model field name and as the page-cache key that holds the count seen when
     * the data was bound.
     */
    private static String ATTACHMENT_COUNT = "attachmentcount";


    @Override
    public void initialize() {
        super.initialize();
        // The remark caption depends only on the "type" parameter, so it is set once during
        // initialize.
        setControlTilte();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValues();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The changed flag is cleared both before and after the enable logic.
        getModel().setDataChanged(false);
        FormShowParameter fromShowParams = getView().getFormShowParameter();

        Long reportprocess = getReportProcessId();
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        Long modelId = (Long) CommonServiceHelper.getValueFromDB("eb_reportprocess", "model", "id", new Object[]{reportprocess});
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportprocess,approveBillId);
        Boolean readonly = (Boolean) fromShowParams.getCustomParam("readonly");
        // The panel is enabled again only when the process is underway and approveAdjust allows
        // it, even if readonly was passed; in every other locking case it stays disabled.
        if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) || StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber())
        || Boolean.TRUE.equals(readonly)) {
            //状态非初始化则不可编辑；
            //审批中部分审批人在特定场景下可做调整
            if(StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) && ApproveUtils.getInstance().approveAdjust(modelId,reportprocess,getView(),approveBillId)){
                getView().setEnable(true,"conentpanel");
            }else {
                getView().setEnable(false,"conentpanel");
            }
        }
        // The count cached here is what beforeClosed compares against to decide whether to write.
        getModel().setDataChanged(false);
        // 保存到缓存 便于后期判断是否需要更新
        getPageCache().put(ATTACHMENT_COUNT,
                String.valueOf(getModel().getValue(ATTACHMENT_COUNT)));
    }

    /**
     * 动态初始化值
     */
    private void initValues() {
        IDataModel model = this.getModel();
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(fromShowParams.getCustomParam("modelId"));
        Long templateId = IDUtils.toLong(fromShowParams.getCustomParam("templateId"));
        String arearange = (String) fromShowParams.getCustomParam("arearange");
        String memberskey = (String) fromShowParams.getCustomParam("memberskey");
        String type = (String) fromShowParams.getCustomParam("type");

        // Defaults are filled only for new records. Example: process 1001 and arearange "B3" give
        // number and name "1001_B3".
        if (fromShowParams.getStatus() == OperationStatus.ADDNEW) {
            String numberStr = String.format("%s_%s", getReportProcessId(), arearange);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("type", type);
            model.setValue("modelid_id", modelId);
            model.setValue("templateId_id", templateId);
            model.setValue("reportprocess", getReportProcessId());
            model.setValue("arearange", arearange);
            model.setValue("memberskey", memberskey);
            model.setValue("creator_id", UserUtils.getUserId());
            model.setValue("createtime", TimeServiceHelper.now());
        }
    }

    /**
     * 获取提报Id
     *
     * @return Long 提报Id
     */
    private Long getReportProcessId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("reportprocess"));

    }

    /**
     * 设置控件名称
     */
    private void setControlTilte() {
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        String type = (String) fromShowParams.getCustomParam("type");
        String caption = ResManager.loadKDString("附注：", "ReportAttachmentPlugin_0", "epm-eb-formplugin");
        // A cell type gets a cell prefix, a template type gets a report prefix, and any other type
        // keeps the plain caption.
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            caption =
                    ResManager.loadResFormat("单元格%1", "ReportAttachmentPlugin_1_repair", "epm-eb-formplugin",
                            caption);
        } else if (AttachementTypeEnum.TEMPLATE.getValue().equals(type)) {
            caption =
                    ResManager.loadResFormat("报表%1", "ReportAttachmentPlugin_2_repair", "epm-eb-formplugin",
                            caption);
        }

        LocaleString captionLocal = new LocaleString();
        // The caption is stored only under the default language.
        captionLocal.put(Lang.defaultLang().toString(), caption);

        TextEdit edit = (TextEdit) this.getView().getControl("remark");
        edit.setCaption(captionLocal);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        // Only a save operation is handled here; the parent receives memberskey, arearange,
        // reportprocess, type and remark.
        if (type.equals("save")) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if (issuccess) {
                Map<String, Object> backData = new HashMap<>(16);
                String memberskey = (String) getView().getFormShowParameter().getCustomParam("memberskey");
                String arearange = (String) getView().getFormShowParameter().getCustomParam("arearange");
                Long reportprocess = getReportProcessId();
                String tagType = (String) getView().getFormShowParameter().getCustomParam("type");
                backData.put("memberskey", memberskey);
                backData.put("arearange", arearange);
                backData.put("reportprocess", reportprocess);
                backData.put("type", tagType);
                backData.put("remark", this.getModel().getValue("remark"));
                getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                getView().close();

            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "ReportAttachmentPlugin_3", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String attachmentCount = String.valueOf(getModel().getValue(ATTACHMENT_COUNT));
        // 执行更新
        if (!attachmentCount.equals(getPageCache().get(ATTACHMENT_COUNT))) {
            Object id = getModel().getValue("id");
            // Updates the stored attachment count by record id directly, outside the form's own
            // save.
            DB.execute(DBRoute.of("epm"), "update t_eb_reportattachment set fattachmentcount='" + attachmentCount + "' where fid=" + id);
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("save")) {
            String remark = getModel().getDataEntity().getString("remark");
            int count = getModel().getDataEntity().getInt(ATTACHMENT_COUNT);
            // A blank remark with zero attachments cancels the save and shows an error.
            if (StringUtils.isEmpty(remark) && count == 0) {
                getView().showErrorNotification(ResManager.loadKDString("附注和附件信息不能同时为空。", "ReportAttachmentPlugin_4", "epm-eb-formplugin"));
                e.setCancel(true);
            }
        }
    }
}
