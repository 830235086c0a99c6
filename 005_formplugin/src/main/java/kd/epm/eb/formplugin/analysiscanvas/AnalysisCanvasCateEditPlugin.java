/*
 * Edits one analysis canvas category: it fills parent data on open, checks number and name on
 * save, and reports the saved id back. When a new record is created, the parent category id comes
 * from the custom param parent. That id is loaded to fill parent, parentname and the next sequence
 * value. When an existing record loads, parentname is copied from the parent reference. A save
 * passes four checks in this order: number format, number uniqueness, non-empty name, name
 * uniqueness. Any failure cancels the save. After a successful Save, an operate log is written and
 * the saved ids are returned to the parent.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCateService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 分析画布新增分析类型类
 */
public class AnalysisCanvasCateEditPlugin extends AbstractBasePlugin {
    /**
     * 单据数据加载后
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // parentname holds a copy of the referenced parent's name. If there is no parent, it is
        // left as is.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (null != parent) {
            this.getModel().setValue("parentname", parent.getString("name"));
        }
    }

    /**
     * 新增单据数据包创建后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only add-new status fills the parent. The code expects the custom param parent to hold
        // the id of a category the service can load.
        if (status == OperationStatus.ADDNEW) {
            String parent = (String) this.getView().getFormShowParameter().getCustomParam("parent");
            DynamicObject dy = AnalysisCanvasCateService.getInstance().load(IDUtils.toLong(parent));
            this.getModel().setValue("parent", dy.getLong("id"));
            this.getModel().setValue("parentname", dy.getString("name"));
            // The new record's sequence comes from the service's count for the parent node.
            int seq = AnalysisCanvasCateService.getInstance().getCurNodeSequence(IDUtils.toLong(parent));
            this.getModel().setValue("sequence", seq);
        }
    }

    /**
     * 单据界面关闭前
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model as unchanged just before closing, so pending edits are not treated as
        // modified data.
        this.getModel().setDataChanged(false);
    }

    /**
     * 操作事务开启前，监听所有操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        //保存操作，判断编码和名称是否已经在别的分类
        if ("save".equals(opType)) {
            String number = (String) this.getModel().getValue("number");
            // Rejects a number that fails checkNumber4. Per the shown message, a number may
            // contain only digits, letters and underscores, and may not start or end with an
            // underscore.
            if (!CheckStringsUtil.checkNumber4(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，且不能以下划线开头和结尾，请修改后重试。",
                        "AnalysisCanvasCateEditPlugin_1", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // The uniqueness check gets the current record's id together with the number. A
            // duplicate cancels the save.
            if (AnalysisCanvasCateService.getInstance().checkNumberExisted(IDUtils.toLong(this.getModel().getValue("id")),
                    number)) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在相同编码的分类，请修改后保存。",
                        "AnalysisCanvasCateEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // Only the name value of the current locale is checked for emptiness.
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。",
                        "AnalysisCanvasCateEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The name is checked the same way as the number, using the current record's id and
            // the locale name.
            if (AnalysisCanvasCateService.getInstance().checkNameExisted(IDUtils.toLong(this.getModel().getValue("id")),
                    name.getLocaleValue())) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在相同名称的分类，请修改后保存。",
                        "AnalysisCanvasCateEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作完成后，监听所有操作
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A log entry is written and ids are returned only when the source is Save and validation
        // succeeded. Other operations pass through untouched.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
            String opName = ResManager.loadKDString("保存", "AnalysisCanvasCateEditPlugin_7",
                    "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("我的收藏分类id：%1保存成功。","AnalysisCanvasCateEditPlugin_8",
                    "epm-eb-formplugin", new Object[]{ids.toString()});
            AnalysisLogService.getInstance().writeOperateLog(opName,opDesc ,this.getView());
            // The parent receives the list of successful primary keys, not a single id.
            this.getView().returnDataToParent(ids);
        }
    }
}
