package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.userselect.WholeUserSelect;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * @name BgTaskExecutePlugin
 * @description 填报任务执行表单插件
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,EBPermission,BgTaskExecuteConstant, HyperLinkClickListener,IBgTaskExecutePlugin,EbMembPerm,IRptMutexSupport,EntryGridBindDataListener,FilterContainerInitListener,MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);


    private Long modelId = 0L;


    /**
     * 流程状态变化
     */
    @Override
    public void workFlowStatusChanged(){
        // Buttons are adjusted only when a process id exists and a report is cached as
        // "current_rpt"; otherwise the toolbar stays as it is.
        if(notEmpty(getProcessId()) && StringUtils.isNotEmpty(this.getPageCache().get("current_rpt"))){
            // Opened from the relation graph the report is read-only, so every editing and commit
            // button is hidden or disabled whatever the approval state.
            if(isFromRelationGraph()){
                this.getView().setEnable(false,"save","delattachement","btn_import_data","btn_export_template","currency_convert","btn_attachement");
                this.getView().setVisible(false,"cancelcommit");
                this.getView().setVisible(false, "commit", "approved");
            }else {
                // The approval-bill state of the current report process decides which of commit,
                // cancel-commit and approved is shown.
                ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
                switch (existApproveBill) {
                    case EMPTY:
                        this.getView().setEnable(true, "save", "delattachement", "btn_import_data","btn_export_template","currency_convert","btn_attachement");
                        this.getView().setVisible(true, "commit");
                        this.getView().setVisible(false, "cancelcommit", "approved");
                        break;
                    case SUBMIT:
                        // While submitted, attachments stay enabled, unlike the completed state
                        // where "btn_attachement" is left out of both lists.
                        this.getView().setEnable(false, "save", "delattachement", "btn_import_data","btn_export_template","currency_convert");
                        this.getView().setVisible(true, "cancelcommit");
                        this.getView().setVisible(false, "commit", "approved");
                        break;
                    case COMPLETED:
                        this.getView().setVisible(true, "approved");
                        this.getView().setVisible(false, "commit", "cancelcommit");
                        this.getView().setEnable(false, "save", "delattachement", "btn_import_data","btn_export_template","approved","currency_convert");
                        break;
                    case REJECT:
                        this.getView().setEnable(true, "save", "delattachement", "btn_import_data","btn_export_template","currency_convert","btn_attachement");
                        this.getView().setVisible(false, "cancelcommit", "approved");
                        this.getView().setVisible(true, "commit");
                        break;
                    default:
                        // Any state outside the four handled cases aborts with an empty-message
                        // business exception.
                        throw new KDBizException("");
                }
            }
        }
    }


    /**
     * 确认框回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (!isModified() || !canSaveReport()) {
                    this.getView().close();
                } else {
                    // Reached only when the user confirmed exit, the data is modified and the
                    // report can be saved; the answer comes back under the "confirmexit" id and is
                    // handled by the save-or-discard branches below.
                    showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u4fdd\u5b58\u5f53\u524d\u62a5\u8868\uff1f", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "confirmexit");
                }
            }
        } else if(!"treeNodeClickCallback".equals(callBackId) && !"btncloseCallback".equals(callBackId) && !"confirmexit".equals(callBackId) && !"saveTipCallback".equals(callBackId)){
            if("callback_delete_attachement".equals(callBackId)||"callback_delete_cell_attachement".equals(callBackId)) {
                RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
            }else if("orgcommit".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    doOrgCommit();
                }
                // Returns early so the report process plugin does not also receive this callback
                // at the end of the method.
                return;
            } else if ("sortInfoConfirm".equals(callBackId)) {
                if (MessageBoxResult.Yes == e.getResult()) {
                    // 保存
                    this.getView().getPageCache().put("isFromItemClickSave","true");
                    new SaveCommand().execute(this);
                }else{
                    // Declining the sort save still proceeds to commit, without saving first.
                    handleCommit("commit");
                }
            }
        } else if (e.getResult().equals(MessageBoxResult.Yes)) {
            // Saving into a disabled task is refused before any data is written.
            if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The flag is cleared before saving so the save does not trigger another confirmation
            // callback.
            this.getView().getPageCache().put("callbackflag", "false");
            this.getReportProcessPlugin().saveReportData();
            if ("treeNodeClickCallback".equals(callBackId)) {
                updateReportStatus();
                // A tab switch that waited on this confirmation is applied only after the save, so
                // the new tab shows saved data.
                String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
                if (StringUtils.isNotEmpty(pendingSwitchTabKey)) {
                    // 设置新的 tab 为当前页签
                    this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
                    // 刷新页签状态
                    updateReportTabStatus();
                }
                this.fireClickNodeEvent();
            } else if ("saveTipCallback".equals(callBackId)) {
                handleCommit("commit");
            } else {
                updateReportStatus();
                this.getView().close();
            }
        } else {
            if (isModified()) {
                // Discarding clears the modified flag so the following node click, refresh or
                // close does not prompt again.
                this.getReportProcessPlugin().setModified(false);
            }
            if ("treeNodeClickCallback".equals(callBackId)) {
                this.fireClickNodeEvent();
            } else if ("saveTipCallback".equals(callBackId)) {
                // Declining the save before commit reloads the report, throwing away the unsaved
                // edits.
                this.clickRefresh();
            } else {
                this.getView().close();
            }
        }
        // Every callback that does not return early is also passed on to the report process
        // plugin, including ones handled above.
        this.getReportProcessPlugin().confirmCallBack(e);
    }

    /**
     * 字段值发生变化
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read; the model, year and filter branches all rely
        // on it.
        Object ob = e.getChangeSet()[0].getNewValue();
        Object obOld = e.getChangeSet()[0].getOldValue();
        if (e.getProperty().getName().equals("model")) {
            Long modelId = null == ob ? null : ((DynamicObject) ob).getLong("id");
            // Clearing the model is undone: the old model is put back and its id used for the rest
            // of the reset.
            if (IDUtils.isNull(modelId) && obOld != null) {
                modelId = ((DynamicObject) obOld).getLong("id");
                setModelObject(obOld);
            }
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            if (obOld != null) {
                Long oldModelId = ((DynamicObject) obOld).getLong("id");
                UserSelectUtils.clearUserSelectByModel(this.getView(), oldModelId);
            }
            // Every page-cache entry except the reserved keys is dropped on a model change, so
            // state from the old model does not leak into the new one.
            Set<String> keys = new HashSet<>(16);
            Set<String> cacheToReserve = Sets.newHashSet(
                    "FormShowParameter", "lockLeftTree", "isPageDimsVisible", "qFilters", "isShowExamineReportList" ,"filtercontainerap_cachedFilterValues");
            // The status tab's initialized flag and tab info survive the reset, so the tab is not
            // built again.
            addStatusTabNeedReserveKey(cacheToReserve);
            getPageCache().getAll().keySet().forEach((key) -> {
                if (!cacheToReserve.contains(key)) {
                    keys.add(key);
                }
            });
            // Keys are collected first and removed in a second pass, so the cache is not changed
            // while its key set is being walked.
            keys.forEach((key) -> {
                getPageCache().remove(key);
            });
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
            showExamineReportListPanel(isShowExamineReportList());
            cacheModelId(modelId);
            updateModelLables();
            // Year is cleared before querying years for the new model, then set to the cached
            // "lastYear"; queryYear is expected to fill that key.
            getModel().setValue("year",null);
            statusNumberClick("notsubmittednum");
            queryYear();
            getModel().setValue("year",IDUtils.toLong(this.getPageCache().get("lastYear")));
            ReportHelper.setLongNameNumDisVisible(modelId,getView());
        } else if ("year".equals(e.getProperty().getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue = changeSet[0].getOldValue();
            if (newValue == null){
                // A cleared year is put back to the previous year, so a year always stays
                // selected; this assumes the previous value was not null.
                getModel().setValue("year", ((DynamicObject) oldValue).getLong("id"));
            }else{
                statusNumberClick("notsubmittednum");
                //记住选中的默认年
                if (oldValue != null){
                    WholeUserSelect userSelect = new WholeUserSelect();
                    // This uses the modelId field, not the local variable of the model branch, so
                    // the field must already hold the current model.
                    userSelect.setModel(modelId);
                    userSelect.setPeriod(((DynamicObject) newValue).getLong("id"));
                    UserSelectUtils.saveWholeUserSelect(getView(),userSelect);
                }
            }
        } else if (e.getProperty().getName().startsWith("filter_") && ( ob == null || "".equals(ob))){
            RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(e.getProperty().getName());
        }
        // Runs after the branches above, so a model or year change that also counts as an F7 key
        // is handled twice.
        if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            RptPluginCommonLogic.getInstance(this).propertyChanged(e);
        }
    }

    /**
     * 增加状态页签的缓存Key, 缓存保留
     * @param cacheToReserve
     */
    private void addStatusTabNeedReserveKey(Set<String> cacheToReserve) {
        // Key names must match the ones the status tab writes, because the reset in
        // propertyChanged keeps only these exact keys.
        String statusTabInitializedCache = "cache_initialize_" + getStatusTabControlKey();
        String statusTabInfoCache = "cache_custom_tab_info_" + getStatusTabControlKey();
        cacheToReserve.add(statusTabInitializedCache);
        cacheToReserve.add(statusTabInfoCache);
    }

    /**
     * 刷新
     */
    @Override
    public void clickRefresh() {
        //判断是否修改了数据 如果修改提示
        if (isModified()){
            this.getView().showErrorNotification(ResManager.loadKDString("\u6267\u884c\u5237\u65b0\u524d\u8bf7\u5148\u4fdd\u5b58\u3002","BgTaskExecutePlugin_31","epm-eb-formplugin",new Object[0]));
            return;
        }
        this.fireCurrTreeNodeClick();
    }

    /**
     * 校验任务监控
     * @param taskIds 任务id
     * @param reportOperation 执行操作
     */
    public void checkPreTask(Set<Long>taskIds,ReportOperationEnum reportOperation){
        // Checks the given tasks against the task monitor of the current model before the
        // operation runs.
        BgTaskDeployListService.getInstance().checkTaskMonitor(getModelId(),taskIds,reportOperation);
    }

    /**
     * 关闭回调事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            // The return data is cast to Boolean, so this action must return a Boolean or null.
            if (res != null && (Boolean) res) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u521b\u5efa\u5ba1\u6279\u5355\u6210\u529f", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
            }
            // After the approval bill dialog closes, buttons, the current report, the status
            // counts and the status list are all refreshed.
            workFlowStatusChanged();
            fireCurrTreeNodeClick();
            refreshStatusPanel();
            clickStatusAll();
        }  else if ("modelclick".equals(key)) {
            if(evt.getReturnData() instanceof ListSelectedRowCollection ){
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                // Only the first selected row is used; an empty selection leaves the model
                // unchanged.
                if (returnData.size()>0){
                    this.getModel().setValue("model", returnData.get(0).getPrimaryKeyValue());
                    BgTaskExecuteHelper.hideExamineBtn(this.getView(),getModelId());
                }
            }
        }else if("floatpasteupdate".equals(key)||"insertFloatRows".equals(key)|| "customSort".equals(key)){
            this.getReportProcessPlugin().closedCallBack(evt);

        } else if ("currency_convert".equals(key)){
            //执行货币折算
            Object res = evt.getReturnData();
            // An empty or missing return means the conversion dialog was cancelled, so nothing
            // runs.
            if (res != null && StringUtils.isNotEmpty(res.toString())){
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(this);
                    this.getView().showTipNotification(ResManager.loadKDString("\u6298\u7b97\u5b8c\u6bd5\uff0c\u8bf7\u5728\u6298\u7b97\u8868\u4e2d\u68c0\u67e5\u6570\u636e\u51c6\u786e\u6027.", "BgTaskExecutePlugin_72", "epm-eb-formplugin"));
                }catch (CurrencyConvertException e){
                    this.getView().showTipNotification(e.getMessage());
                }catch (Exception e){
                    log.error("bg-currency-convert-log : " , e );
                    throw new KDBizException(ResManager.loadResFormat("\u6267\u884c\u8d27\u5e01\u6298\u7b97\u51fa\u9519(%1),\u8be6\u60c5\u8bf7\u67e5\u770b\u8d27\u5e01\u6298\u7b97\u65e5\u5fd7\u3002", "BgTaskExecutePlugin_73", "epm-eb-formplugin", e.getMessage()));
                }
            }
        } else if("callback_upload_cell_attchement".equals(key)){
            //处理附件回调标注
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if("callback_upload_attchement".equals(key)){
            Object backData = evt.getReturnData();
            if(backData != null) {
                long reportProcessId = this.getReportProcessId();
                String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
                getReportProcessPlugin().setTaskAttachementTag(reportProcessId , pageMembersKey);
            }
        }else if("exportReport".equals(key)) {
            //do nothing
        } else if (key.equals("perioddistribution")) {
            // Fires a synthetic click on "refresh" so the report reloads through the normal
            // refresh path.
            ItemClickEvent changeEvent = new ItemClickEvent(evt.getSource(),"refresh","");
            this.itemClick(changeEvent);
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if (StringUtil.equals(key, "exportReportList")) {
            exportReportList(evt);
        } else if ("refreshCell".equals(key)) {
            // Refreshes only when a report plugin is attached to this page.
            if (abstractReportPlugin != null) {
                this.fireCurrTreeNodeClick();
            }
        } else if ("commit".equals(key)) {
            //提交完成后处理
            Object returnData = evt.getReturnData();
            afterCommitRpt(returnData);
        }else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        }else if ("exportCloseCallBack".equals(key)) {
            handleExportCloseCallBack(evt.getReturnData());
        } else if ("examineCheckReport".equals(key)){
            examineCheckReportCallBack(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if ("needCheckMetricNotNull".equals(key)){
            Object returnData = evt.getReturnData();
            if (returnData != null && "needCheckMetricNotNull".equals((String)returnData)){
                handleCommit("needCheckMetricNotNull");
            }
        }else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        }else if("transfer_callback".equals(key)){
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4efb\u52a1\u8f6c\u4ea4\u6d88\u606f\u5df2\u53d1\u9001\uff1b\u63a5\u6536\u4eba\u540c\u610f\u540e\uff0c\u4efb\u52a1\u8f6c\u4ea4\u6210\u529f\u3002",
                        "BgMyTaskTransferSettingPlugin_3", "epm-eb-formplugin"));
            }
        }else if("examineCheckResult".equals(key)){
            if (this.getReportProcessPlugin() != null ){
                // The cache key joins the process type and process id; a non-empty entry lists the
                // report processes still to show in the examine panel.
                String json = this.getPageCache().get(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId());
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)){
                    List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                    this.showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
                }else{
                    this.getView().setVisible(false,"eb_dimcontentpanel");
                }
            }
            String returnData = (String)evt.getReturnData();
            // The flow continues to the approval confirmation only when the examine check returned
            // "success" and a pending bill is cached under "currBill".
            if (!"success".equals(returnData)) {
                return;
            }
            String currBill = getPageCache().get("currBill");
            if (org.apache.commons.lang3.StringUtils.isEmpty(currBill)) {
                return;
            }
            ApproveBillSubMitInfo bgmBill = (ApproveBillSubMitInfo) SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
            CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.getView(), "bgm_dimrangeselect", this);
        }else if ("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, this.getModelId(), this.getUserId(), this.getPageCache(), this.getView(), this);
            }
        } else if ("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // The "do not prompt again" choice is saved before the result is checked, so it
                // sticks even when the commit is declined.
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    doOrgCommit();
                }
            }
        } else if ("predictDataCloseCallback".equals(key)) {
            if (Boolean.TRUE.equals(evt.getReturnData())) {
                doRefresh();
            }
        } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
            if (this.getReportProcessPlugin() == null) {
                return;
            }
            String json = this.getPageCache().get(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                this.showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
            } else {
                this.getView().setVisible(false, "eb_dimcontentpanel");
            }
        }
    }
}
