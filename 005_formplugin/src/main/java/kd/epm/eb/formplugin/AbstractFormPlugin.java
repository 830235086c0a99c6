/*
 * Base class for budgeting form plugins that wraps the platform form lifecycle with shared checks.
 * On open it records timing, runs a pre-open hook and then checks view permission, and before data
 * binding it applies the background mark and default fields. Before each button click, popup item
 * click or form operation it runs upgrade interception and permission checks keyed by the control
 * or operation type. Hyperlink clicks and dimension member checks both let users with root
 * permission on the model through. The model id read from the page cache "model" entry drives both
 * these checks and the application id used in operation logs.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin
    implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod, UpgradeHandler {

    /**
     * 设置报告标识
     * @param view
     */
    @Override
    public void setView(IFormView view) {
        // The parent must hold the view first, because the background mark is set on that same
        // view.
        super.setView(view);
        //设置界面背景标识
        this.setBgMarkOnSetView(view);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Open timing is recorded before the pre-open hook and the view permission check, so the
        // measured time also covers the work of those two steps.
        super.preOpenForm(e);
        //添加性能监控 - 记录打开界面时间
        setOpenPageTime(e);
        //预留方法，页面打开之前主要的工作
        ebPreOpen(e);
        // 维度权限
        checkViewPermPreOpen(e);
    }

    /**
     * 载入模型对象完成后，页面还未绑定数据
     */
    @Override
    public void beforeBindData(EventObject e){
        // Runs after the model is loaded but before binding, so the background mark and default
        // field values are in place when the data is first shown.
        super.beforeBindData(e);
        //设置报表背景标识
        this.setBgMarkBeforeBindData();
        //设置报表默认填充项
        this.setBgDefaultField();
    }

    /********************************以下是权限校验，关联界面通用方法，可以直接实现****************************************/

    /**
     * 页面所有Button点击事件前，进行升级检测和权限校验
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only events raised by a Control carry a key, so other sources skip both upgrade
        // interception and the permission check; when both run, the upgrade check comes first for
        // the same key.
        if (evt.getSource() instanceof Control) {
            //升级检测
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            //权限校验
            this.checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * 页面所有PopupButton点击事件前，进行升级检测和权限校验
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //升级检测
        upgradeIntercept(this.getView(), evt.getItemKey());
        //权限检查
        this.checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * 所有按钮操作执行前，进行权限校验
     *
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations are checked by their operation type, not by a control key, so one check
        // covers every button that fires the same operation.
        if(args.getSource() instanceof FormOperate){
            //权限检查
            this.checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    /**
     * 维度打开权限校验入口
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        // The application's metadata id is taken from getBizAppId, so in the BGRP case the
        // permission is looked up under the switched application rather than under the form's own
        // app.
        int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), getView().getEntityId(), "4715a0df000000ac");

        // A result of 0 means the item check refused; any other value returns silently and lets
        // the click go on.
        if (is == 0) {
            //业务无权限
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                // 如果维度资源级为空 且用户时管理员权限则默认有权限
                return;
            }
            // Raising KDBizException stops the hyperlink handling and shows the localized message
            // to the user.
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 是否判断模型注册
     * @return
     */
    @Override
    public boolean isCheckModel() {
        return true;
    }

    /**
     * 获取模型ID
     * @return
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        // A missing or empty cache entry yields 0, which callers such as getBizAppId treat as no
        // model; a non-numeric entry makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }


    @Override
    public String getBizAppId() {
        String appId = NewEbAppUtil.getSpecialApp(this.getView());
        // Only the BGRP special app is remapped: with a non-zero model it becomes BGM, or BG for a
        // new-system model; with model id 0 it stays BGRP.
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)){
            Long modelId = getModelId();
            if (modelId != null && modelId != 0) {
                appId = ApplicationTypeEnum.BGM.getAppnum();
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    //新体系，变更appid
                    appId = ApplicationTypeEnum.BG.getAppnum();
                }
            }
        } else {
            // Any other special app, or none, falls back to the app id from the form show
            // parameter.
            appId = this.getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * @param opName 操作名称
     * @param opDescription 操作描述
     */
    @Override
    public void writeLog(String opName, String opDescription) {
        // The log is filed under the resolved business app and the data entity name of the current
        // model.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    /**
     * @param oper 操作名称
     * @param num 编号
     */
    @Override
    public void writeSuccessLog(String oper, String num) {
        // Placeholders map %1 to num and %2 to oper, so num "B001" with oper "Save" gives
        // "编号B001，Save成功".
        this.writeLog(oper, ResManager.loadResFormat("编号%1，%2成功",
            "AbstractFormPlugin_0", "epm-eb-formplugin", num, oper));
    }

    /**
     * @param oper 操作名称
     * @param num 编号
     */
    @Override
    public void writeFailLog(String oper, String num) {
        this.writeLog(oper, ResManager.loadResFormat("编号%1，%2失败",
            "AbstractFormPlugin_1", "epm-eb-formplugin", num, oper));
    }

    /**
     * 维度成员级别数据权限ACL校验
     * @param dimNum 维度编码
     * @param memberNum 成员编码
     * @return true，有权限
     */
    public boolean checkDimPermission(String operate,String dimNum, String memberNum) {

        // Root permission on the current model short-circuits to true before any member set is
        // loaded.
        if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) {
            //超级管理员，无需校验数据权限
            return true;
        } else {
            //非超级管理员，获取有权限的数据
            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNum, this.getModelId(), 0L
                    , DimMembPermType.MANAGER, true);
            // A null member set counts as no permission, so the result is false rather than a
            // NullPointerException.
            return permMembNumbers != null && permMembNumbers.contains(memberNum);
        }
    }

    @Override
    public void destory() {
        super.destory();
        // The cached model context is cleared only after the parent teardown has run.
        ModelCacheContext.remove();
    }

    /**
     * 获取 打开界面的参数
     * @param settingid 参数key
     * @return 
     * @param <T>
     */
    protected <T> T getFormCustomParam(String settingid){
       // The cast is unchecked, so a T that does not match the stored value fails with
       // ClassCastException at the caller's assignment.
       return (T)this.getView().getFormShowParameter().getCustomParam(settingid);
    }


}
