/*
 * Base class for budgeting list plugins that adds column hiding, permission checks and logging on
 * top of the platform list lifecycle. Before the list columns are built it collects keys from two
 * overridable hooks and removes the matching columns. On open and on binding it mirrors the form
 * base: timing, the pre-open hook, the view permission check, the background mark and default
 * fields. Clicks, popup items and operations go through upgrade interception and permission
 * checks. Hyperlinks in the list resolve the real bill entity before checking permission.
 * getModelId returns 0 unless a subclass overrides it, and that value feeds getBizAppId and the
 * root-permission shortcuts.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ChatEvent;
import kd.bos.mvc.list.ListView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

public abstract class  AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin
    implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod, UpgradeHandler {

    // ---- 列表头处理
    /**
     * 列表创建前触发
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        hideColums(args);
    }

    /**
     * 隐藏列
     * @param args
     */
    private void hideColums(BeforeCreateListColumnsArgs args) {
        // A fresh set per call means keys added by subclass hooks never carry over between list
        // builds.
        Set<String> toHideKeys = new HashSet<>(16);
        addColumnKeysToHide(toHideKeys);

        // The new-system hook only adds keys; anything added by addColumnKeysToHide is kept either
        // way.
        if (isNewEbForm()) { // 新体系
            addColumnKeysToHide4NewEb(toHideKeys);
        }

        // 根据 toHideKeys 内容删除列表中 key 包含的列
        if (notEmpty(toHideKeys)) {
            List<IListColumn> listColumns = args.getListColumns();
            // Columns are matched on their list field key and removed from the argument list
            // before the platform creates them. For example, a subclass adding "org" drops every
            // column whose field key is "org".
            listColumns.removeIf(col->toHideKeys.contains(col.getListFieldKey()));
        }

    }

    /**
     * 设置报表背景标识
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置报表背景标识
        setBgMarkBeforeBindData();
        // 设置报表默认值
        this.setBgDefaultField();
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        // 设置界面背景标识
        this.setBgMarkOnSetView(view);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 添加性能监控 - 记录打开界面时间
        setOpenPageTime(e);
        // 预留方法，页面打开之前主要的工作
        ebPreOpen(e);
        // 维度权限
        checkViewPermPreOpen(e);
    }
    /********************************以下是权限校验，关联界面通用方法，可以直接实现****************************************/

    /**
     * 获取单据列表控件
     *
     * @return BillList
     */
    public BillList getBillListControl() {
        // The bill list is looked up under the fixed control key "billlistap", so lists that use
        // another key get whatever getControl returns for that key.
        BillList billList = this.getControl("billlistap");
        return billList;
    }

 /**
     * 页面所有Button点击事件前，进行权限校验和升级检测
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            //升级检测
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            //权限校验
            this.checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    /**
     * 页面所有PopupButton点击事件前，进行权限校验和升级检测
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
        if(args.getSource() instanceof FormOperate){
            //权限检查
            this.checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String entityId = this.getView().getEntityId();
        // An empty key is passed because a hyperlink has no button key, so only the generic
        // upgrade interception applies.
        upgradeIntercept(this.getView(), "");

        String specialEntity = getBGRPSpecialEntity();
        // A non-empty BGRP special entity replaces the view's entity id, so the permission is
        // checked against that entity.
        if(StringUtils.isNotEmpty(specialEntity)){
            entityId = specialEntity;
        }

        int is = checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), entityId, "4715a0df000000ac");

        // A result of 0 means refused; root permission on the model still lets the click through.
        // Since getModelId defaults to 0, the root check uses model 0 unless a subclass supplies a
        // model.
        if (is == 0) {
            //业务无权限
            if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) {
                // 如果维度资源级为空 且用户时管理员权限则默认有权限
                return;
            }
            //如果维度权限不包含该选项则无权限
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String entityId = this.getView().getEntityId();
        IFormView view = this.getView();
        // For the generic list hosts "bos_list", "bos_templatetreelist" and
        // "bgc_recipientmapboslist", the list view's bill form id is used, so the check targets
        // the listed bill rather than the host page.
        if(view instanceof ListView && "bos_list".equals(entityId)){
            entityId = ((ListView) view).getBillFormId();
        } else if(view instanceof ListView && "bos_templatetreelist".equals(entityId)){
            entityId = ((ListView) view).getBillFormId();
        } else if(view instanceof ListView && "bgc_recipientmapboslist".equals(entityId)){
            entityId = ((ListView) view).getBillFormId();
        }
        // Upgrade interception runs only after the entity has been resolved, and the BGRP special
        // entity can still override the result.
        upgradeIntercept(this.getView(), "");

        String specialEntity = getBGRPSpecialEntity();
        if(StringUtils.isNotEmpty(specialEntity)){
            entityId = specialEntity;
        }

        // The check is made against the resolved entity, and the localized "修改" text is passed as
        // the operation name.
        this.doEBCheckPermission(entityId, "4715a0df000000ac",
            ResManager.loadKDString("修改", "AbstractListPlugin_4",
                "epm-eb-formplugin", new Object[0]));
    }

    /****************************************预留方法*************************************/

    /**
     * 是否判断模型注册
     * @return
     */
    public boolean isCheckModel(){return true;}

    /**
     * 获取模型ID
     * @return
     */
    public Long getModelId() {return 0L;}


    /**
     * 获取报表集成业务应用标识
     * @return
     */
    public String getBizAppId(){
        // With the default model id of 0, the BGRP special app keeps its own app number; it
        // switches to BGM or BG only when a subclass supplies a non-zero model.
        String appId = NewEbAppUtil.getSpecialApp(this.getView());
        if(StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)){
            Long modelId = getModelId();
            if (modelId != null && modelId != 0) {
                appId = ApplicationTypeEnum.BGM.getAppnum();
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    //新体系，变更appid
                    appId = ApplicationTypeEnum.BG.getAppnum();
                }
            }
        } else {
            appId = this.getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    /**
     * 获取当前操作的单据标识
     * @return
     */
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * @param opName 操作名称
     * @param opDescription 操作描述
     */
    @Override
    public void writeLog(String opName, String opDescription) {
        String bizAppId = this.getBizAppId();
        // A null app id skips logging entirely, unlike writeLogWithEntityNumber, which always
        // calls the logger.
        if(bizAppId != null){
            OperationLogUtil.log(bizAppId, getBizEntityNumber(), opName, opDescription);
        }
    }

    /**
     * @param opName 操作名称
     * @param num 编号
     */
    @Override
    public void writeSuccessLog(String opName, String num) {
        // %1 receives num and %2 receives opName, so the finished text reads 编号<num>，<opName>成功.
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2成功",
            "AbstractListPlugin_1", "epm-eb-formplugin", num, opName));
    }

    /**
     * @param opName 操作名称
     * @param num 编号
     */
    @Override
    public void writeFailLog(String opName, String num) {
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2失败",
            "AbstractListPlugin_2", "epm-eb-formplugin", num, opName));
    }

    /**
     * 日志通用写入
     * @param entityNumber
     * @param opName
     * @param opDescription
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription){
        // The entity number is given by the caller instead of the data entity name, which lets one
        // list log against another bill.
        OperationLogUtil.log(getBizAppId(), entityNumber, opName, opDescription);
    }


    @Override
    public void destory() {
        super.destory();
        // The model cache context is cleared only after the parent teardown has run.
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

    /********************************隐藏列方法的预留***********************************/

    /**
     * 加入需隐藏的列 key
     *
     * @param colsToHide 需从界面隐藏的标准列（key）
     */
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        // 需要时子类中重写处理
    }

    /**
     * 加入需隐藏的列 key。适用于新体系界面隐藏处理。
     *
     * @param colsToHide 需从界面隐藏的标准列（key）
     */
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        // 需要时子类中重写处理
    }
    @Override
    public void chat(ChatEvent e)
    {
        // Every chat event raised on these lists is cancelled, so subclasses must override this
        // method to allow chat.
        e.setCancel(true);
    }

}
