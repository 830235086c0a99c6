package kd.epm.eb.formplugin.reportscheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. It sends message-box answers and closed-form results to the
 * matching handler, keyed by callback or action id.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
        MainPage, ApproveBillEditSupport {
    protected AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * Cleared only around setValue calls made by this code, and set back to true straight after,
     * so it marks model changes made by code rather than by the user.
     */
    private boolean isNeedPropertyChange = true;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Unsaved changes that can be saved start a second prompt. Otherwise the relation
                // cache is removed and the view closes without saving.
                if (isModified() && canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1",
                                    "epm-eb-formplugin", new Object[0]),
                            "confirmexit");
                } else {
                    removeRelationCache();
                    getView().close();
                }
            }
        } else if ("callback_delete_attachement".equals(callBackId)
                || "callback_delete_cell_attachement".equals(callBackId)) {
            getRptPluginCommonLogic().confirmCallBack(e);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                doOrgCommit();
            }
        } else if ("repeat_confirm".equals(callBackId) || "confirmSort".equals(callBackId)) {
            getReportProcessPlugin().confirmCallBack(e);
        } else if ("showAllReportProcess".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // The flag is off only while the checkbox is set. The tree rebuild and report
                // reload are then run explicitly.
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", true);
                isNeedPropertyChange = true;
                putOrgAllChildChkValue(true);
                reBuildTemplateCatalogTreeBySelOrg();
                // 重载报表
                searchRenderReportList();
            } else {
                // Declining only puts the checkbox back to false. No tree rebuild or reload
                // happens.
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", false);
                isNeedPropertyChange = true;
            }
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // 确认报表排序
                getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                // Declining the sort confirmation goes straight on to the commit flow without
                // saving the sort.
                handleCommit("commit");
            }
        }

        // Answers to save prompts. Yes saves first. No clears the modified flag so the follow-up
        // step does not prompt again. The switch below runs for either answer.
        if ("tabSelectedCallback".equals(callBackId)
                || "confirmexit".equals(callBackId)
                || "btn_close".equals(callBackId)
                || "treepanelswitchrpt".equals(callBackId)
                || "saveTipCallback".equals(callBackId)
                || "itemclose".equals(callBackId)
                || "tabclose".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
                // After a save, "saveTipCallback" resumes the commit. The other ids update the
                // report status instead.
                if ("saveTipCallback".equals(callBackId)) {
                    handleCommit("commit");
                } else {
                    updateReportStatus();
                    if ("tabSelectedCallback".equals(callBackId)) {
                        // The tab key waiting in the page cache. When it is empty, no tab is
                        // reselected here, but the switch below still fires the tab event with it.
                        String pendingSwitchTabKey = (String) getPageCache().get("pendingSwitchTabKey");
                        if (StringUtils.isNotEmpty(pendingSwitchTabKey)) {
                            getRptPluginCommonLogic().getTabManager().searchTab(pendingSwitchTabKey);
                            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
                            updateReportTabStatus();

                        }
                    }
                }
            } else {
                getReportProcessPlugin().setModified(false);
            }
            switch (callBackId) {
                case "tabSelectedCallback":
                    //切到新页签
                    fireReportTabSelectedEvent(getPageCache().get("pendingSwitchTabKey"));
                    break;
                case "confirmexit":
                    //退出
                    removeRelationCache();
                    getView().close();
                    break;
                case "btn_close":
                    customEvent(new CustomEventArgs(this, "reporttab", "closeTab", getView().getPageCache().get("current_report_id")));
                    break;
                case "treepanelswitchrpt":
                    if (isCentralBill()) {
                        getView().close();
                    } else {
                        switchShowLeftPanel(true);
                    }
                    break;
                case "saveTipCallback":
                    // 保存提示
                    refreshReport();
                    break;
                case "itemclose":
                    // "itemclose" reuses the pending tab key as the tab to close.
                    String tabKey1 = (String) getPageCache().get("pendingSwitchTabKey");
                    getRptPluginCommonLogic().closeTab(tabKey1);
                    // The mutex lock is released only when this report uses one. It is keyed by
                    // the cached mutex key.
                    if (isNeedMutexLock()) {
                        getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                    }
                    selectRow();
                    getView().getPageCache().remove(getSortInfoKey());
                    removeRelationCache();
                    break;
                case "tabclose":
                    String eventMap = (String) getPageCache().get("eventMap");
                    if (StringUtils.isNotEmpty(eventMap)) {
                        Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
                        CustomEventArgs customEventArgs = new CustomEventArgs(getView(), eventArgs.get("key"), eventArgs.get("eventName"), eventArgs.get("eventArgs"));
                        getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
                    }
                    break;
                default:
            }
        }

        // Null check is needed because startsWith runs on callBackId itself. The equals calls
        // above put the literal first and accept null.
        if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        }
        // This path passes true to batchUnAuditBills. The "btn_batchunapprove" branch in
        // closedCallBack passes false.
        if ("btn_batchunapprove".equals(callBackId)) {
            ApproveOptimization.getInstance().batchUnAuditBills(this.getView(), e.getResult(), getPluginName(), getAppId(), true);
            clickRefresh();
        }

    }

    /**
     * Two entry values. "commit" sets the metric-not-null check flag and runs the commit plugin.
     * "needCheckMetricNotNull" is the return from that check: it drops the flag and runs the batch
     * or single commit plugin, chosen by the cached submitType.
     */
    private void handleCommit(String commit) {
        // Unsaved changes raise "saveTipCallback". Yes saves and calls back here with "commit". No
        // clears the modified flag and only refreshes the report, without committing.
        if (isModified() && canSaveReport()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0",
                            "epm-eb-formplugin", new Object[0]),
                    "saveTipCallback");
        } else if (isFromHasDealPage()) {
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getCurrentReportProcessId(), getApproveBillId());
            getView().setVisible(false, "commit");
            getView().setVisible(true, "cancelcommit");
            return;
        } else {
            // 提交前进行校验
            if ("needCheckMetricNotNull".equals(commit)) {
                getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
                if ("batchCommit".equals(getPageCache().get("submitType"))) {
                    getCommitPlugin("batch_commit").execute(this);
                } else {
                    getCommitPlugin("commit").execute(this);
                }
                return;
            }
            // Recorded so the later metric-check round trip picks the single commit over the batch
            // commit.
            getPageCache().put("submitType", "commit");
            updateReportStatus();// 更新数据
            // The custom parameter is set only for the length of this execute call and is removed
            // after it.
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            getCommitPlugin("commit").execute(this);
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
        }
    }

    /**
     * 手动触发页签切换事件
     */
    private void fireReportTabSelectedEvent(String tabKey) {
        // Builds a tab-select event for the "reporttab" control and calls tabSelected directly,
        // just as a user switch would.
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        tabSelected(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData != null && returnData.size() > 0) {
                    Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                    // Open tabs and selection cache are cleared only when a different model is
                    // picked. Picking the same model again keeps them.
                    if (!(modelId.toString()).equals(getPageCache().get("modelid"))) {
                        getRptPluginCommonLogic().clearTabManager();
                        clearSelectCache();
                    }
                    // Search values are cleared with the flag off, before the new model is set.
                    isNeedPropertyChange = false;
                    setSearchValue(null, null, null, null, null);
                    isNeedPropertyChange = true;
                    getModel().setValue("model", modelId);
                    getPageCache().put("modelid", modelId.toString());
                    ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
                    // 保存模型选择
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

                    BgTaskExecuteHelper.hideExamineBtn(getView(),getModelId());

                    // 维度重置
                    clearFilterConditionValue();
                    // On a model change the left panel goes back to the org tab and the
                    // all-children checkbox goes back to false.
                    Tab lefttab = this.getControl("lefttab");
                    lefttab.activeTab("orgtab");
                    getPageCache().put("currentTab", "orgtab");
                    isNeedPropertyChange = false;
                    getModel().setValue("orgallchilden", false);
                    putOrgAllChildChkValue(false);
                    isNeedPropertyChange = true;
                    // 模板引用升级
                    try {
                        // On failure, a KDBizException shows its own message and any other
                        // exception shows the generic text. The return skips initPageData,
                        // although the model field and cache already hold the new model.
                        new QuoteTemplateUpgradeService().upgradeTemplateQuote(getModelId(),false);
                    } catch (Exception e) {
                        log.error(e);
                        String errorInfo = ResManager.loadKDString("模板引用升级发生异常，请稍后再试。",
                                "ReportPreparationListPlugin_42",
                                "epm-eb-formplugin", new Object[0]);
                        if (e instanceof KDBizException) {
                            errorInfo = e.getMessage();
                        }
                        getView().showTipNotification(errorInfo);
                        return;
                    }
                    initPageData(true, true);
                    // "currentTab" holds "orgtab" only while initPageData runs, then is emptied.
                    getPageCache().put("currentTab", "");
                    ReportHelper.setLongNameNumDisVisible(getModelId(), getView());
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            getReportProcessPlugin().closedCallBack(evt);
        } else if ("callback_upload_attchement".equals(key)
                || "currency_convert".equals(key)
                || "exportReport".equals(key)) {
            getRptPluginCommonLogic().closedCallBack(evt);
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            // Return data is read as a Boolean. workFlowStatusChanged runs whatever the result.
            if (res != null && (boolean) res) {
                this.getView().showSuccessNotification(ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17",
                        "epm-eb-formplugin", new Object[0]));
            }
            workFlowStatusChanged();
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if ("refreshCell".equals(key)) {
            // Refresh runs only when a report plugin is attached.
            if (abstractReportPlugin != null) {
                this.clickRefresh();
            }
        } else if ("commit".equals(key)) {
            Object returnData = evt.getReturnData();
            afterCommitRpt(returnData);
        } else if ("closeTip".equals(key)) {
            getView().close();
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportReportList".equals(key)) {
            exportReportList(evt);
        } else if ("exportCloseCallBack".equals(key)) {
            handleExportCloseCallBack(evt.getReturnData());
        } else if ("examineCheckReport".equals(key)) {
            examineCheckReportCallBack(evt);
        } else if ("exportReportByOrg".equals(key)) {
            exportReportByOrg(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            // 浮动列表插入维度后--关闭回调
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if ("examineCheckResult".equals(key)) {
            if (null != getReportProcessPlugin()) {
                // Page cache key is the process type joined with the process id. It holds a JSON
                // list of process ids to show in the container. When empty, the panel is hidden.
                String json = getPageCache().get(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId());
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                    List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                    showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
                } else {
                    getView().setVisible(false,"eb_dimcontentpanel");
                }
            }
            String returnData = (String) evt.getReturnData();
            // Approval submission goes on only for a "success" return and a cached bill.
            if (!"success".equals(returnData)) {
                return;
            }
            String currBill = getPageCache().get("currBill");
            if (StringUtils.isEmpty(currBill)) {
                return;
            }
            // 审批发起
            ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
            CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.getView(), "bgm_dimrangeselect", this);
        } else if ("needCheckMetricNotNull".equals(key)) {
            //检查指标不为空回调
            Object returnData = evt.getReturnData();
            // Continues only when the check form returns the exact literal. This re-enters
            // handleCommit on its second path.
            if (returnData == null || !"needCheckMetricNotNull".equals((String) returnData)) {
                return;
            }
            handleCommit("needCheckMetricNotNull");
        } else if ("btn_batchcancel".equals(key)) {
            // 批量撤销
            ApproveOptimization.getInstance().batchCancelBills(this.getView(), evt.getReturnData(), getPluginName());
        } else if ("OperationResult".equals(key)) {
            this.clickRefresh();
        } else if ("btn_batchapprove".equals(key)) {
            //批量审批
            if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "", "", new Object[0]));
                this.clickRefresh();
            }
        } else if ("btn_batchunapprove".equals(key)) {
            ApproveOptimization.getInstance().batchUnAuditBills(this.getView(), evt.getReturnData(), getPluginName(), getAppId(), false);
            this.clickRefresh();
        } else if ("btn_reject".equals(key)) {
            if (ApproveOptimization.getInstance().needRejectClose(evt.getReturnData())) {
                this.getView().returnDataToParent("rejectAndClosePage");
                this.getView().close();
            }
        } else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if ("btn_batchapprove_tip".equals(key)) {
            //批量审批跨主体提示
            Object retData = evt.getReturnData();
            if (retData == null) {
                return;
            }
            // An empty map stops here. The view permission is checked before the central approval
            // list opens.
            Map<String, String> approveMap = (HashMap<String, String>) SerializationUtils.fromJsonString(retData.toString(), HashMap.class);
            if (approveMap == null || approveMap.size() == 0) {
                return;
            }
            getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l", getView().getFormShowParameter().getFormId());
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), approveMap, this.getPluginName(), this.getModelId(), true);
        } else if ("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, getModelId(), getUserId(), getPageCache(), getView(), this);
            }
        } else if ("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                String result = (String) returnDataMap.get("result");
                // Only the string "true" continues the commit. The user's choice is saved either
                // way.
                if ("true".equals(result)) {
                    // 用户已确认，继续原来的提交动作
                    doOrgCommit();
                }
            }
        } else if ("predictDataCloseCallback".equals(key)) {
            // Return data must be a non-null Boolean here.
            Boolean res = (Boolean) evt.getReturnData();
            if (res) {
                //刷新报表
                refreshReport();
            }
        } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
            if (null == getReportProcessPlugin()) {
                return;
            }
            String json = getPageCache().get(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
            } else {
                getView().setVisible(false,"eb_dimcontentpanel");
            }
        }
    }

    private void doOrgCommit() {
        // 提交前进行校验
        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
        new CommitCommandBGMReportOrg("orgcommit").execute(this);
    }

    /**
     * Non-null backData is a Base64-serialized map with "memberskey" and "remark", and that cell's
     * tag is refreshed. Null backData means a lookup of the newest cell attachment for the cached
     * members key: its tag is cleared when it has no remark and zero attachments.
     */
    private void setCellTag(Object backData) {
        log.info("setCellTag:{}", backData);
        if (backData != null) {
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if (!kd.bos.util.StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = (String) getPageCache().get("memberskey");
            if (kd.bos.util.StringUtils.isNotEmpty(memberskey)) {
                String reportProcessId = (String) getPageCache().get("current_report_id");
                if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Limit 1 with "modifytime desc" returns only the newest cell attachment
                    // record of the current report, so the loop below sees at most one row.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // Matches by substring of the stored members key, not by equality. Rows
                        // with a null key are skipped.
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            if (kd.bos.util.StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }

                    }
                }
            }
        }
    }

}
