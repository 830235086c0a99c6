/*
 * Report form plugin that puts permission checks in front of opening the form, control clicks,
 * toolbar items, operations and hyperlink clicks. It also supplies the model id, app id and entity
 * number that those checks and the operation log use. The model id is read from the page cache key
 * "model". The app id is worked out from the view's special app and that model. The model cache
 * context is removed when the plugin is destroyed.
 */
package kd.epm.eb.formplugin.executeanalyse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ReportFormPlugin extends AbstractReportFormPlugin implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod {

    /**
     * 打开页面前校验查看权限
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        ebPreOpen(evt);
        checkViewPermPreOpen(evt);
    }

    /**
     * 控件点击事件
     */
    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            // The clicked control's key is the permission item that is checked.
            this.checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        this.checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * 按钮操作事件
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            // Operations are checked by operation type, unlike clicks, which use the control or
            // item key.
            this.checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        // A result of 0 from the item check counts as no permission; in that case the user may go
        // on only with root permission on the model.
        final int is = this.checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(),
                this.getView().getEntityId(), "4715a0df000000ac");
        if (is == 0) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                throw new KDBizException(ResManager.loadKDString("\u60a8\u6ca1\u6709\u6b64\u64cd\u4f5c\u6743\u9650\u3002", "AbstractFormPlugin_3", "epm-eb-formplugin"));
            }
        }
    }


    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        // A missing or empty cached model gives 0, which getBizAppId treats as no model.
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    public String getBizAppId() {
        String appId = NewEbAppUtil.getSpecialApp(this.getView());
        // The app is switched only when the special app equals the BGRP app number and the model
        // id is nonzero: to BGM, or to BG for a new EB model. With BGRP but no model the BGRP
        // number is kept; every other case uses the show parameter's app id.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            Long modelId = this.getModelId();
            if ((modelId != null) && !modelId.equals(0L)) {
                appId = ApplicationTypeEnum.BGM.getAppnum();
                if (NewEbAppUtil.isNewEbModel(modelId)) {
                    appId = ApplicationTypeEnum.BG.getAppnum();
                }
            }
        } else {
            appId = getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    public String getBizEntityNumber() {
        // The entity number is the name of the model's data entity type.
        return this.getModel().getDataEntityType().getName();
    }

    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        // Sets the isHasRight custom parameter to true on the given show parameter.
        formShowParameter.setCustomParam("isHasRight", true);
    }


    /**
     * 记录日志
     * @param opName
     * @param opDescription
     */
    public void writeLog(final String opName, final String opDescription) {
        // Logs under the app id resolved by getBizAppId and this form's entity name.
        OperationLogUtil.log(getBizAppId(),
                getBizEntityNumber(), opName, opDescription);
    }

    /**
     * 记录成功的日志
     * @param opName
     * @param objNumber
     */
    public void writeSuccessLog(final String opName, final String objNumber) {
        // The message template fills %1 with objNumber and %2 with opName.
        this.writeLog(opName,
                ResManager.loadResFormat("\u7f16\u53f7%1\uff0c%2\u6210\u529f", "AbstractFormPlugin_0",
                        "epm-eb-formplugin", objNumber, opName));
    }

    /**
     * 记录失败的日志
     * @param opName
     * @param objNumber
     */
    public void writeFailLog(final String opName, final String objNumber) {
        // Same template order as the success log: %1 is objNumber, %2 is opName.
        this.writeLog(opName,
                ResManager.loadResFormat("\u7f16\u53f7%1\uff0c%2\u5931\u8d25", "AbstractFormPlugin_1",
                        "epm-eb-formplugin", objNumber, opName));
    }

    /**
     * 摧毁前清理缓存
     */
    @Override
    public void destory() {
        super.destory();
        // Runs after the base destroy, so the model cache context is cleared last.
        ModelCacheContext.remove();
    }
    public <T> T getFormCustomParam(String settingid) {
        // Unchecked cast: the caller's expected type decides T, so a mismatched parameter type
        // fails with ClassCastException where the caller uses the result.
        return (T)this.getView().getFormShowParameter().getCustomParam(settingid);
    }

}
