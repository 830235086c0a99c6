package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Sets;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the list page for report preparation. Switching tabs loads the chosen report and sets
 * which buttons are visible and enabled from its status and its approval state.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener,
        ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm,
        IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * These are the buttons hidden for an approve bill in status A or C.
     */
    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{"commit", "approved", "cancelcommit",
            "addrow", "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};

    /**
     * These are the buttons hidden for an approve bill in any other status.
     */
    private static final String[] BTNKEY_STATUS_REJECT =
            new String[]{"approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data",
                    "btn_export_template", "delattachement"};

    private boolean isNeedTabSelect = true;

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // When this flag is false, tab switches are ignored entirely, including the export button
        // refresh.
        if (!this.isNeedTabSelect) {
            return;
        }
        String tabKey = tabSelectEvent.getTabKey();

        // Export button enablement is refreshed for the focused node before any branching.
        this.setExportBtnEnableByNodeId(this.getFocusNodeId());
        // The org and template tabs take the else branch. Other keys are handled only when the
        // event comes from the "reporttab" control.
        if (!"orgtab".equals(tabKey) && !"templatetab".equals(tabKey)) {
            if (tabKey != null && "reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
                // When the current report has unsaved changes that can be saved, the target tab
                // key is parked in the page cache under "pendingSwitchTabKey" and only a confirm
                // dialog is shown. Nothing is loaded here; the "tabSelectedCallback" reply decides
                // what happens next.
                if (this.isModified() && this.canSaveReport()) {
                    this.getPageCache().put("pendingSwitchTabKey", tabKey);
                    this.showConfirm(
                            ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0",
                                    "epm-eb-formplugin"), "tabSelectedCallback");
                } else {
                    // 记录前一个tab的选择格
                    TabInfo prevSelectedTab = this.getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                    // The outgoing tab's selected cell has to be cached before setSelectTabInfo
                    // runs. After that call, the selected tab is already the new one.
                    if (prevSelectedTab != null) {
                        this.getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
                    }

                    this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
                    this.getRptPluginCommonLogic().cacheTabManager();
                    this.getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                    TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
                    if (tabInfo != null) {
                        // The central bill id from the tab is cached before the approve bill info
                        // is read below.
                        final Object centralBillObj = tabInfo.getUserObject(CentralOptimization.CENTRAL_BILL);
                        if (centralBillObj != null) {
                            this.cacheApproveBillId(ConvertUtils.toLong(centralBillObj));
                        }

                        Object reportProcessObj = tabInfo.getUserObject("reportProcess");
                        // Tabs without a ReportProcess skip all loading and button handling but
                        // still hide the parent page items.
                        if (reportProcessObj instanceof ReportProcess) {
                            ReportProcess reportProcess = (ReportProcess) reportProcessObj;
                            String status;

                            ApproveBillInfo approveBillInfo = getApproveBillInfo();
                            boolean isCentralBill = notEmpty(approveBillInfo) && approveBillInfo.isCentralBill();
                            // Without approve bill info, the report process's own status is used;
                            // otherwise the bill's status for reports is used. A central bill can
                            // further change it through switch4SubmitBill.
                            status = isEmpty(approveBillInfo) ? reportProcess.getStatus() : approveBillInfo.getStatus4Rpt();
                            if (isCentralBill) {
                                reportProcess.setApproveBillId(approveBillInfo.getBillId());
                                status = this.switch4SubmitBill(status, reportProcess.getId());
                            }

                            Long schemeAssignId = this.getCurrentSchemeAssignId();
                            Long schemeOrgViewId = this.getSchemeOrgViewId();
                            this.getRptPluginCommonLogic().setAppId();
                            this.cacheMutexKey(reportProcess);
                            this.processMutex();
                            // String.valueOf stores a null id as the text "null".
                            this.getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));
                            this.getPageCache().put("current_processid", String.valueOf(schemeAssignId));
                            reportProcess.setProcessQuote(
                                    new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(),
                                            this.getSchemeId(), schemeAssignId, schemeOrgViewId));
                            // The two panels are made visible before loading. If loading throws
                            // KDBizException, they are hidden again and the method returns early.
                            // That also skips the parent page item update and the side panel
                            // message further down.
                            try {
                                this.getView().setVisible(true, new String[]{"flexpanelap9", "flexpanelap10"});
                                this.getRptPluginCommonLogic().loadReport(reportProcess);
                            } catch (KDBizException ex) {
                                this.getView().setVisible(false, new String[]{"flexpanelap9", "flexpanelap10"});
                                this.getView().showErrorNotification(ex.getMessage());
                                return;
                            }
                            this.getRptPluginCommonLogic().addContextMenuItems();

                            // This is read from the page cache after loadReport has run.
                            final Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
                            ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);
                            // The main approve bill is looked up by dimension only for a
                            // non-central bill with no existing bill and INCOMPLETE status. A
                            // non-zero id counts as SUBMIT; the 0L default means no reference was
                            // found.
                            if (!isCentralBill && (existApproveBillInfo == ApproveBillExistInfo.EMPTY && BgTaskStateEnum.INCOMPLETE.getNumber().equals(status))) {
                                final Map<Long, Long> refApproveBillMap = ApproveUtils.getInstance().getProcessRefMainApproveBillIdsByDim(Sets.newHashSet(reportProcessId));
                                final Long approveBillId = refApproveBillMap.getOrDefault(reportProcessId, 0L);
                                if (approveBillId != 0L) {
                                    existApproveBillInfo = ApproveBillExistInfo.SUBMIT;
                                }
                            }
                            this.getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);

                            Long modelId = this.getModelId();
                            // 编辑页失效
                            if (ApproveOptimization.getInstance().isParentEntityInApprove(this.getView(),
                                    this.getTemplateId(), modelId)) {
                                this.getView().setEnable(false, new String[]{"save"});
                            }
                            // The approval opinion button is shown only for UNDERWAY, COMPLETED or
                            // INCOMPLETE status.
                            this.getView().setVisible(
                                    BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                                            || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status),
                                    new String[]{"btn_approveopinion"});
                            // The attachment button is enabled when the status check passes or a
                            // template attachment already exists.
                            this.getView().setEnable(this.checkReportProcessStatus()
                                    || getReportProcessPlugin().getAttachementPk(modelId, reportProcess.getId(), this.getReportProcessPlugin().getPageMembersKey(),
                                    AttachementTypeEnum.TEMPLATE.getValue()) != null, new String[]{"btn_attachement"});

                            if (BgTaskStateEnum.READONLY.getNumber().equals(status)) {
                                this.getView().setVisible(false, "commit", "btn_import_data");
                                this.getView().setEnable(false, "save", "currency_convert");
                            }
                            BgTaskExecuteHelper.hideExamineBtn(this.getView(), modelId);
                            this.getView().setVisible(this.abstractReportPlugin instanceof DynamicReportProcess,
                                    "btn_hideemptyrows", "btn_showemptyrows");

                            // btn_auditreview is hidden on every path. From the relation graph,
                            // all editing and approval buttons are hidden as well.
                            boolean isApproveBill = this.getRptPluginCommonLogic().isApproveBill();
                            if (isApproveBill) {
                                this.getView().setVisible(false, new String[]{"btn_auditreview"});
                            } else if (isFromRelationGraph()) {
                                getView().setVisible(false, "save", "commit", "cancelcommit", "approved",
                                        "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template",
                                        "btn_attachement", "delattachement", "btn_auditreview");
                                getView().setVisible(false, "approve");
                            } else {
                                this.getView().setVisible(false, new String[]{"btn_auditreview"});
                            }

                            if (!isFromRelationGraph()) {
                                boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
                                if (isApproveBill) {
                                    Long approveBill = reportProcess.getApproveBillId();
                                    // Checking for null first keeps the unboxing in the zero check
                                    // from throwing. Either case falls back to the approve id held
                                    // by the view.
                                    if (approveBill == null || approveBill == 0) {
                                        approveBill = ApproveOptimization.getInstance().getApproveId(this.getView());
                                    }
                                    DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                                            new QFilter[]{new QFilter("id", "=", approveBill)});


                                    if (bill != null) {
                                        String billStatus = bill.getString("billstatus");
                                        // Status A or C hides the non-reject button set; any other
                                        // status hides the reject set. If no bill row is found,
                                        // neither set is hidden.
                                        if (StringUtils.equals(billStatus, "A") ||
                                                StringUtils.equals(billStatus, "C")) {
                                            getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                                        } else {
                                            getView().setVisible(false, BTNKEY_STATUS_REJECT);
                                        }
                                    }

                                    // 流程应用不显示提交
                                    if (fromWfApp) {
                                        getView().setVisible(false, "commit", "cancelcommit");
                                    }

                                    if (isCentralBill) {
                                        getView().setVisible(false, "cancelcommit");
                                    }
                                }

                                // 重新提交，审核，撤回按钮显示
                                RejectStatus processRejectStatus;
                                if (approveBillInfo != null) {
                                    processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillInfo);
                                    if (processRejectStatus == null) {
                                        processRejectStatus = new RejectStatus();
                                    }
                                } else {
                                    processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), reportProcess.getApproveBillId());
                                }
                                // This can undo the earlier save disable from the parent-entity
                                // approval check. It happens only when editing is allowed, approve
                                // adjust is on for the model, and adjusting is not allowed.
                                if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(modelId)) {
                                    if (!processRejectStatus.getCanAdjust()) {
                                        this.getView().setEnable(true, new String[]{"save"});
                                        this.getView().setVisible(true, new String[]{"save"});
                                    }
                                    getView().setEnable(true, "btn_attachement");
                                }


                                // 如果驳回当前报表节点只能看到一个重新提交按钮
                                if ((!fromWfApp || isFromHasDealPage()) && processRejectStatus.isRejectOnReport() && (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode())
                                        && ApproveUtils.getInstance().getApproveParam(modelId, "rejectonreport")) {
                                    getView().setVisible(true, "commit");
                                    getView().setVisible(false, "cancelcommit");
                                }
                                if (isFromHasDealPage()) {
                                    getView().setVisible(false, "btn_approve");
                                }
                                this.getView().setVisible(!fromWfApp && processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), new String[]{"approve"});
                                // A completed bill overrides the auditor check above. The approve
                                // button stays visible but disabled, and unaudit is shown.
                                if (!fromWfApp && existApproveBillInfo == ApproveBillExistInfo.COMPLETED) {
                                    this.getView().setVisible(true, new String[]{"approve"});
                                    this.getView().setEnable(false, new String[]{"approve"});
                                    this.getView().setVisible(true, new String[]{"unaudit"});
                                } else {
                                    this.getView().setVisible(false, new String[]{"unaudit"});
                                    this.getView().setEnable(true, new String[]{"approve"});
                                }
                                log.info("ReportPreparationListPlugin_rejectStatus: " + processRejectStatus.toString());
                            }

                            if (this.getRptPluginCommonLogic().isInProcessApproveBill()) {
                                ApproveUtils.getInstance().saveCurApproveBillReadRecord(reportProcess.getApproveBillId(), reportProcess.getId());
                            }

                            // 恢复格的选择
                            this.getRptPluginCommonLogic().restoreCellSelect(tabKey);

                            // 隐藏解锁按钮
                            this.getView().setVisible(false, new String[]{"unlock"});
                            setWeaveVisible();


                            // 单据处于B或E状态时不能导入导出
                            String billStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId(), this.getApproveBillId());

                            // A bill in status B or E hides import and export. A blank status
                            // shows both. The central bill check below hides them again
                            // regardless.
                            if (StringUtils.isNotBlank(billStatus)) {
                                getView().setVisible(!"B".equalsIgnoreCase(billStatus) && !"E".equalsIgnoreCase(billStatus), "btn_import_data",
                                        "btn_export_template");
                            } else {
                                getView().setVisible(true, "btn_import_data",
                                        "btn_export_template");
                            }

                            if (isCentralBill()) {
                                getView().setVisible(false, "btn_import_data",
                                        "btn_export_template");
                                if (ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus())) {
                                    getView().setVisible(false, new String[]{"approve"});
                                }
                            }

                            // Recalculation is offered only for a plain report that is neither
                            // central nor an approve bill, in an open scheme with recalc enabled
                            // for the model, and not in UNDERWAY or COMPLETED status.
                            boolean reCalcVisible = !isCentralBill && !isApproveBill &&
                                    !ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId()) &&
                                    CommonUtils.btnReCalcVisible(this.getModelId()) &&
                                    !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(status);
                            getView().setVisible(reCalcVisible, new String[]{"btn_recalc"});
                        }
                    }
                    this.setParentPageItemVisible(false);
                }

                String json = this.getPageCache().get("currentFloatId");
                // This runs for every report tab switch, including the one waiting on the save
                // confirm. The side panel is told to rebuild the flow sketch only when the process
                // id differs from the cached "currentFloatId".
                if (!this.getReportProcessPlugin().getProcessId().toString().equals(json)) {
                    // 和侧边栏交互 生成流转示意图
                    CommandParam commandParam =
                            new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch",
                                    "tabSelect", new Object[]{this.getProcessId()});
                    this.sendMsg(this.getView(), commandParam);
                }
            }
        } else {
            // The template tab hides the left split panel and clears the cached template entity
            // ids. The org tab shows the panel again.
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            if ("templatetab".equals(tabKey)) {
                splitContainer.hidePanel(SplitDirection.left, true);
                this.getPageCache().put("templateEntityIds", "");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
            }

            // Clearing the selection and page index makes the re-rendered list start over.
            this.getPageCache().put("totalSelect", "");
            this.getPageCache().put("currentPageIndex", "");
            // The template tree is built at most once. This needs both an empty node cache and an
            // unset "hasBuildTemplateTree" flag. The list is re-rendered on every path.
            if ("templatetab".equals(tabKey) && this.getTemplateTreeNodesCacheMap().size() == 0) {
                // 设置模板树 只需要执行一次
                String hasBuildTemplateTree = this.getPageCache().get("hasBuildTemplateTree");
                if (StringUtils.isBlank(hasBuildTemplateTree)) {
                    this.buildLeftTree();
                    this.getPageCache().put("hasBuildTemplateTree", "true");
                }
                this.searchRenderReportList();
            } else {
                // 刷新左侧列表
                this.searchRenderReportList();
            }
        }
    }
}
