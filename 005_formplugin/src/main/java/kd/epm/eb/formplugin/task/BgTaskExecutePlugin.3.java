package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {


    protected AbstractReportPlugin abstractReportPlugin = null;

    private void cacheNodeInfo(TreeNode curNode, TreeNode root) {
        if (curNode == null || root == null) {
            return;
        }
        String nodeId = curNode.getId();
        IPageCache pageCache = this.getPageCache();
        pageCache.put("current_node_id", nodeId);
        // The curNode null check is redundant after the guard above; only the getData null check
        // matters. Centralized-approval nodes carry the bill id in their data map.
        if (isCentralBill() && curNode != null && null != curNode.getData()) {
            Map<String, String> dataMap = (Map<String, String>) curNode.getData();
            String strCentralid = dataMap.get(CentralOptimization.CENTRAL_BILL);
            Long centralAuditId = ConvertUtils.toLong(strCentralid);
            // A missing or unparsable bill id converts to 0, so the id is left as is; otherwise
            // the "!<billId>" suffix is stripped before the level suffix is read below.
            if (centralAuditId != 0) {
                //去掉节点ID中的集中审批单后缀
                nodeId = nodeId.replace("!" + centralAuditId, "");
            }
        }
        String parentId = curNode.getParentid();
        // Only the level-4 branch uses this node, and it dereferences it without a null check, so
        // a report node must have its task and task-list ancestors present in the tree.
        TreeNode taskProcessNode = root.getTreeNode(parentId, 10);

        // The last character of the node id encodes the tree level: 1 task list, 2 org under a
        // task list, 3 task under an org, 4 report under a task. Any other suffix leaves the cache
        // unchanged apart from current_node_id. An empty id throws here.
        String random = nodeId.substring(nodeId.length() - 1);
        // Each level clears the keys of deeper levels, so a cached report or task from an earlier
        // selection never survives a move to a shallower node. For example, level 2 drops
        // current_task and current_rpt.
        switch (random) {
            case "1":
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                // Org-level ids take the form "<taskListId>_<orgId>_…", so part 0 is the task list
                // and part 1 is the org.
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                // Task-level ids take the form "<orgId>_<taskId>_…"; the task list comes from the
                // parent node's id.
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4":
                // For a report node, the parent is the task node and the grandparent is the
                // task-list node, whose id's first part is the task list id.
                String taskp = taskProcessNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];
                String rpt = nodeId.split("_")[1];
                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);
                // Report nodes must carry a HashMap in their data. A different map type causes a
                // ClassCastException.
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", (String) ((HashMap) curNode.getData()).get("templatetype"));
                pageCache.put("current_rpt_type", (String) ((HashMap) curNode.getData()).get("reporttype"));
                pageCache.put("current_processid", (String) ((HashMap) curNode.getData()).get("processid"));
                break;
            default:
                break;
        }
    }

    //人员信息和提交详情
    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong(getPageCache().get("current_taskp")));
        getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        getView().showForm(formShowParameter);
    }

    public void showFinReport(TreeNode curNode) {
        if (curNode == null) {
            return;
        }
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        // The current task id must already be cached by the tree selection before a report is
        // shown, so the pre-task check for editing can use it.
        Set<Long> set = Sets.newHashSet(new Long[]{IDUtils.toLong(getPageCache().get("current_task"))});
        checkPreTask(set, ReportOperationEnum.EDIT);

        // 如果切到一张表上，把报表审阅列表隐藏
        showExamineReportListPanel(false);

        getView().setVisible(true, "floatmenuap");
        setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit");

        // 左树未锁定时收起左侧面板
        if (!isLeftTreeLocked()) {
            switchShowLeftPanel(false);
        }

        EbBaseDataEditUtil.clearBaseDataQfilterCache(getView());
        getView().updateView("multrptpanel");
        enableAllReportToolbar();
        getView().updateView("eb_dimpanel");

        // Hiding the toolbar items and panels comes before the report panels are shown again, so
        // only the report-related panels remain visible.
        setItemvisible(false, enableToolbarItemList());
        setItemvisible(false, "flexpanelap21", "flexpanelap1", "flexpanelap2", "fieldsetpanelap");
        setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit");
        // The report id is cached before loadReport and before the status and attachment checks
        // below, which read current_report_id from the cache.
        cacheCurrentReportId(curNode);
        cacheCurrentSubTaskId(curNode);
        loadReport(curNode);

        RptPluginCommonLogic.getInstance(this).addContextMenuItems();
        this.workFlowStatusChanged();

        Long modelId = getModelId();
        if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), this.getTemplateId(), modelId)) {
            getView().setEnable(false, "save");
        }

        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        // 根据关联节点状态控制上传附件按钮
        getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(modelId, reportProcessId,
                getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");
        Long aprvBillId = getApproveBillId();
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId,aprvBillId);
        // The approval opinion button is shown only while the process is under way, completed or
        // incomplete.
        getView().setVisible(BgTaskStateEnum.UNDERWAY.getNumber().equals(status) ||
                BgTaskStateEnum.COMPLETED.getNumber().equals(status) ||
                BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)
                , "btn_approveopinion");

        // 只读时设置为不可编辑
        if (this.isReadonly()) {
            getView().setVisible(false, "commit");
            getView().setEnable(false, "save", "btn_import_data", "currency_convert");
        }

        //设置隐藏空行、显示空行按钮的状态
        setItemvisible((abstractReportPlugin instanceof DynamicReportProcess), "btn_hideemptyrows", "btn_showemptyrows");

        if (isApproveBill() && !CentralOptimization.getInstance().isFromCentralList(getView())) {
            ApproveBillInfo apbillinfo = getApproveBillInfo();
            RejectStatus status1;
            // Without bill info, the lookup uses the bill id. Unlike the branch above, its null
            // result is not replaced, so getCanEdit below depends on that call returning non-null.
            if (apbillinfo != null) {
                status1 = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, apbillinfo);
                if (status1 == null) {
                    status1 = new RejectStatus();
                }
            } else {
                status1 = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, aprvBillId);

            }

            String billStatus = getBillStatus();
            boolean isStart = (StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()));
            // In an approval bill, save stays visible only when the bill is in rejected status.
            if(!isStart){
                getView().setVisible(false, "save");
            }

            if (status1.getCanEdit()) {
                getView().setEnable(true, "save", "btn_import_data", "btn_export_template");
            }
            getView().setVisible(false, "btn_auditreview");
            if(this.isFromHasDealPage() && ApproveUtils.getInstance().getApproveParam(modelId, "rejectonreport")){
                if (status1.isRejectOnReport()) {
                    if(status1.isReportCurDeal() || status1.isSubmitNode()){
                        getView().setVisible(true, "commit");
                        getView().setVisible(false, "cancelcommit");
                    }
                }
            }
            boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
            if(fromWfApp){
                getView().setVisible(false, "commit", "cancelcommit");
            }
            getView().setVisible(!fromWfApp && status1.isAuditor() &&  (!status1.isSubmitNode()), "approve");
            // Once the process is completed, approve stays visible but disabled, and unaudit is
            // offered instead. Centralized bills hide unaudit again just below.
            if (!fromWfApp && BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                getView().setVisible(true, "approve");
                getView().setEnable(false, "approve");
                getView().setVisible(true, "unaudit");
            } else {
                getView().setVisible(false, "unaudit");
                getView().setEnable(true, "approve");
            }
            if (isCentralBill()) {
                getView().setVisible(false, "cancelcommit", "unaudit");
            }

        } else if (this.isFromRelationGraph()) {
            getView().setVisible(false, "save");
            getView().setVisible(false, "btn_auditreview");
        } else {
            getView().setVisible(false, "btn_auditreview");
        }
        processMutex();
        RptPluginCommonLogic rptCommonLogic = getRptPluginCommonLogic();
        rptCommonLogic.restoreCellSelect(curNode.getId());

        // 是否显示重算按钮
        boolean isShowReCalcBtn = !isCentralBill() && !isApproveBill() && !BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")));

        isShowReCalcBtn = isShowReCalcBtn && CommonUtils.btnReCalcVisible(getModelId());

        //处理中或已完成时不显示重算按钮
        if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
            isShowReCalcBtn = false;
        }
        getView().setVisible(isShowReCalcBtn, "btn_recalc");
    }

    private void cacheCurrentSubTaskId(TreeNode node) {
        Object data = node.getData();
        // Node data is assumed to be a Map whenever it is non-null. A subtask id is cached only
        // when the process record still exists.
        if(data != null && ((Map) data).get("processid") != null) {
            Long processId = IDUtils.toLong(((Map) data).get("processid"));
            DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task", new QFilter("id", "=", processId).toArray());
            if(object != null) {
                this.getPageCache().put("subtaskid", object.getString("task"));
            }
        }
    }

    private void cacheCurrentReportId(TreeNode curNode) {
        String orgId = this.getPageCache().get("current_org");
        String taskListIds = this.getPageCache().get("current_taskp");
        Object data = curNode.getData();
        // The cast requires the node data to be a LinkedHashMap, or null.
        LinkedHashMap nodeData = (LinkedHashMap) data;
        // The lookup needs both an org and a task list in the cache, so it only runs once the tree
        // selection has set them.
        if (StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(taskListIds) && nodeData != null && !nodeData.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
            DynamicObject tasklist = BusinessDataServiceHelper.loadSingle("eb_tasklist", "year, version, datatype",
                    qFilter.toArray());

            if(tasklist == null) {
                // A task list deleted since the page opened invalidates the cached ids, so the
                // user is asked to reenter the page.
                throw new KDBizException(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
            }
            Long year = tasklist.getLong("year.id");
            Long version = tasklist.getLong("version.id");
            Long datatype = tasklist.getLong("datatype.id");
            String template = (String) nodeData.get("templateid");

            QFilter reportProcessFilter = new QFilter("entity", "=", IDUtils.toLong(orgId));
            // The task list's year is matched against the report process's period field.
            reportProcessFilter.and("period", "=", year);
            reportProcessFilter.and("version", "=", version);
            reportProcessFilter.and("datatype", "=", datatype);
            reportProcessFilter.and("template", "=", IDUtils.toLong(template));
            DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id,status", reportProcessFilter.toArray());
            // When no report process matches, the previously cached report id and status are left
            // untouched.
            if (report != null) {
                this.getPageCache().put("current_report_id", report.getString("id"));
                this.getPageCache().put("current_report_status", report.getString("status"));
            }
        }
    }

    private boolean isSupervisorView() {
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
        if (qb == null) return;

        // The supervisor role filters by supervisor. Approval bills are not filtered by user at
        // all.
        if (this.isSupervisorView()) {
            // 监督人员视图按“监督人员”进行过滤
            qb.add("supervisors.fbasedataid_id", "=", getUserId());
        } else if (!isApproveBill()) {
            // 按执行人进行过滤
            qb.add("executors.fbasedataid_id", "=", getUserId());
        }
    }

    private void enableAllReportToolbar() {
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), getSpreadKey());
        // Empty keep-lists mean no toolbar item stays locked and no context menu item stays
        // hidden.
        List<String> noDisabledItems = new ArrayList<>(16);
        spreadContainer.lockToolbarItems(noDisabledItems, ToolBarItemsEnum.getValuesNoMerge());
        List<String> noHideMenuItems = new ArrayList<>(16);
        spreadContainer.hideContextMenuItems(noHideMenuItems, Arrays.asList(ContextMenuItemsEnum.values()));
    }


}
