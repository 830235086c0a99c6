package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.userselect.WholeUserSelect;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);
    private static final String EXPAND_ALL = "expand_all";
    private static final String SHRINK_ALL = "shrink_all";
    private static final String EXPAND_CURRENT = "expand_current";
    private static final String SHRINK_CURRENT = "shrink_current";
    private static final int MAXLEVEL = 20;

    private static final String BATCH_COMMIT = "batch_commit";
    private final static String[] BTNKEY_STATUS_REJECT = {"flexpanelap5", BATCH_COMMIT, "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template"};
    private final static String[] BTNKEY_STATUS_NOTREJECT = {"flexpanelap5", BATCH_COMMIT, "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "examine_check", "commit", "approved", "cancelcommit", "delattachement", "submits", "currency_convert"};
    private final static String[] LAB_KEYS = {"lab_all", "lab_notprepared", "lab_prepared", "lab_submitted", "lab_checked", "lab_overdue", "lab_readonly", "lab_incomplete"};
    private TabManager taskTabManager = null;
    private static final String[] STATUSPANEL_CONTROL_KEYS = {"submittedpanel", "notsubmittedpanel", "allpanel", "overduepanel"};


    @Override
    public void initialize() {
        super.initialize();
        // The report type cached from an earlier request rebuilds the report plugin, since plugin
        // instances do not survive between requests.
        initReportPlugin(getPageCache().get("current_rpt_type"));

        TreeView tree = this.getControl("tasktree");
        if(tree!=null){
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt){
                    // In admin mode the click is cancelled so the tree selection does not move.
                    if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
                        evt.setCancel(true);
                        return;
                    }
                    String searchClick = getPageCache().get("searchClick");
                    // Clicking the node already selected does nothing, unless a search set
                    // "searchClick"; that flag is cleared so the next same-node click is ignored
                    // again.
                    if (isClickedTheSameNode(evt)){
                        if (StringUtils.isEmpty(searchClick)) {
                            return;
                        } else {
                            getPageCache().put("searchClick", "");
                            // 允许查询
                        }


                    }
                    // Unsaved changes are confirmed first; the clicked node and its parent are
                    // cached so "treeNodeClickCallback" can replay the click after the answer. A
                    // root node has no parent and is stored as an empty string.
                    if (BgTaskExecutePlugin.this.isModified() && canSaveReport()) {
                        getPageCache().put("nodeId", evt.getNodeId().toString());
                        getPageCache().put("parentId", evt.getParentNodeId() == null ? "" : evt.getParentNodeId().toString());
                        BgTaskExecutePlugin.this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "treeNodeClickCallback");
                    } else {
                        clickTreeNode(evt);
                        updateStateCount();
                    }
                }
            });
        }

        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_taskprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

            boolean isApproveBill = isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }
        }

        // The concrete class name is cached so code working off the page cache can tell which
        // plugin subclass owns this page.
        getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // Any other report type leaves the previous plugin, possibly null, in place; the setup
        // below then runs again on it or is skipped when none exists.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(getView());
            abstractReportPlugin.initialize();
            // Ids and process type are pushed after initialize() so they are not overwritten by
            // it.
            abstractReportPlugin.setProcessId(getReportProcessId());
            abstractReportPlugin.setTaskProcessId(getProcessId());
            abstractReportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
            // The relation graph passes its member map as a JSON string; it is only applied when
            // present.
            Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if(pointMap!=null){
                this.abstractReportPlugin.setRelationGraphPointMemberMap((Map)SerializationUtils.fromJsonString((String) pointMap,Map.class));
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));

        boolean isApproveBill = isApproveBill();
        boolean isCentralBill = this.isCentralBill();


        // Approval bills and relation-graph opens take the model from the "model" show parameter
        // instead of the page cache, and run under the "bgm" app.
        if (isApproveBill || isFromRelationGraph()) {
            // 审核结单时指定平台
            getView().getFormShowParameter().setAppId("bgm");
            // 获取当前审核单据的体系
            modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
            String curAuditNodeName = getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) {
                getPageCache().put("curAuditNodeName", curAuditNodeName);
            }
        }
        // Falls back to the user's saved selection when neither source gave a model.
        if (IDUtils.isEmptyLong(modelId)) {
            modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false));
        }
        // 取出所有的任务模型
        Set<Long> modelIds = getModelIdsByTasks();
        if(!modelIds.isEmpty()){
            // The current model is replaced only when it is not among the task models; an empty
            // task set leaves modelId as resolved above and skips caching it.
            if(!modelIds.contains(modelId)){
                // 从个人业务选项里面回取信息
                DynamicObjectCollection userSelects = UserSelectServiceHelperNew.queryUserSelectByTask(getView());
                if(userSelects!=null && userSelects.size()>0) {
                    for (DynamicObject userSelect : userSelects) {
                        if(modelIds.contains(userSelect.getLong("model"))) {
                            modelId=userSelect.getLong("model");
                            break;
                        }
                    }
                }
                // Also covers a saved model id of zero, which would otherwise pass the contains
                // check only if zero were a task model.
                if(IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
                    // 取最后一个
                    modelId=(modelIds.toArray(new Long[0]))[modelIds.size()-1];
                }
            }
            DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model","id",IDUtils.toLong(modelId) , "id,number,name");
            setModelObject(modelObj);
            cacheModelId(modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }

        // 审核页面且无扩展类时隐藏退出按钮
        if (isApproveBill && isFromAuditPage() && !ApproveUtils.getInstance().isExtClassExist()) {
            setItemvisible(false, "exit");
        }


        getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
        getPageCache().put("isExamineVisible", "false");
        setItemvisible(false, "lockicon", "treepanelswitchpanelrpt", "unaudit", "unlock");
        // 是否显示审批按钮
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());

        queryYear();
        // lastYear is filled by queryYear() just above; it is "0" when no saved period and no rows
        // exist.
        this.getModel().setValue("year", IDUtils.toLong(getPageCache().get("lastYear")));
        Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
        // An explicit "isFormBegin" parameter picks the status filter; otherwise normal execution
        // starts on not-submitted tasks, while approval bills and relation-graph opens show all.
        if(showtype!=null) {
            setStatus(showtype);
        }else if(!isApproveBill && !isFromRelationGraph()) {
            // Non-supervisors are restricted to states 0 and 7 before the not-submitted count is
            // clicked.
            if (!"supervisor".equals(getUserRole())) {
                getPageCache().put("state", "0,7");
            }
            statusNumberClick("notsubmittednum");

        } else {
            statusNumberClick("allnum");
        }
        getView().setEnable(Boolean.FALSE, BATCH_COMMIT);
        setVisibleAndEnable();
        setVisibleAndEnableByMag();
        setVisibleAndEnableByRelationGraph();
        // 上司角色隐藏任务转交
        if ("supervisor".equals(getUserRole())) {
            getView().setVisible(false, "lab_tasktransfer");
        }
        // Shown after setup so the page still renders when no model could be resolved.
        if (modelId == null || modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
        }
        if (isApproveBill && "excel".equals(getView().getFormShowParameter().getCustomParam("sourceFrom"))) {
            getPageCache().put("sourceFrom", "excel");
            // An approval bill opened from Excel immediately triggers the in-list examine report
            // action.
            itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
        }
        if (isInProcessApproveBill()) {
            updateApproveBillStatusLabel();
        }

        boolean fromAuditPage = isFromAuditPage();
        // 预算审核界面打开表单页面
        if (isApproveBill) {
            IFormView parentView = getView().getParentView();
            // Without a parent view the approval-specific layout and all button setup below are
            // skipped.
            if (parentView == null) {
                return;
            }
            String isShowList = parentView.getPageCache().get("isShowList");
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill()) {
                // 如果当前页面是从处理页面关联过来的,不显示左侧列表
                setCollapsible("splitcontainerap", "splitpanelap", true);
                getView().setVisible(false, "btn_tolist");
            } else {
                // 需要显示报表时直接展开所有报表
                Boolean showReport = (Boolean) getView().getFormShowParameter().getCustomParam("showReport");
                // The cast unboxes a Boolean, so a missing "showReport" parameter throws here.
                if (!showReport) {
                    this.switchLeftSplitContainer(false);
                } else {
                    this.openRpt(true);
                }
                getView().setVisible(true, "btn_tolist");
            }
            if (CentralOptimization.getInstance().isFromCentralList(getView())) {
                getView().setVisible(false, "btn_tolist", "approve", "unaudit");
            }
        } else {
            getView().setVisible(false, "btn_tolist", "approve", "unaudit");
        }

        setItemvisible(isApproveBill, "btn_approveopinion","btn_viewchart","exportdownloadlist");
        setItemvisible(!isApproveBill, "btn_import_data", "btn_export_template");

        boolean rejectOpinion = ApproveUtils.getInstance().getApproveParam(getModelId(), "rejectopinion");
        if (fromAuditPage) {
            getView().setVisible(ApproveUtils.getInstance().getApproveParam(getModelId(), "shrink"), "btn_approve");
            boolean rejectOnReport = ApproveUtils.getInstance().getApproveParam(getModelId(), "rejectonreport");
            boolean fromHasDealPage = isFromHasDealPage();
            String billStatus = (String)getView().getFormShowParameter().getCustomParam("billstatus");
            // Reject buttons apply only to bills in status "B" opened from a pending, not already
            // handled, page.
            boolean isSubmit = "B".equals(billStatus) && !fromHasDealPage;
            getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            // Visible through either setting, but only clickable when "rejectopinion" is enabled.
            getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
            getView().setVisible(isSubmit && rejectOnReport && !isCentralBill(), "btn_rejectonreport");

            //显示预算参考信息按钮
            ApproveOptimization.getInstance().setWfRefBtnVisible(getView().getParentView(),getView());
        } else {
            getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            getView().setVisible(false,ApproveOptimization.getInstance().getWFRefBtnKeys());
        }

        ReportHelper.setLongNameNumDisVisible(modelId, getView());

        boolean reCalcVisible = !isCentralBill && !isApproveBill && CommonUtils.btnReCalcVisible(getModelId());
        getView().setVisible(reCalcVisible, "btn_recalc");

    }

    private void updateApproveBillStatusLabel() {
        String billStatus = getBillStatus();
        // "B", "C" and "E" each reveal one status label; any other status shows only the hidden
        // switch effect below.
        if ("B".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "unapprovestatus");
        } else if ("C".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "incompletestatus");
        } else if ("E".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "completestatus");
        }
        getView().setVisible(false, "treepanelswitchrpt");
    }


    private void queryYear() {
        // With explicit process ids the years come from eb_taskprocess; otherwise from task
        // decomposition rows.
        String idstr = (String) getView().getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isNotEmpty(idstr)) {
            // HashSet loses query order here, so only lastYear, not the cached set, reflects
            // recency.
            Set<Long> yearIds = new HashSet<>(16);
            QFBuilder builder = new QFBuilder("task.tasklist.model", "=", getModelId());
            builder.add("templatetype", "=", "eb_templateentity");
            // Supervisors see processes they supervise; executors see their own, except on
            // approval bills where no user filter applies.
            if ("supervisor".equals(getUserRole())) {
                builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
            } else {
                if (!isApproveBill()) {
                    builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
                }
            }
            List<Long> ids = IDUtils.toLongs((List) SerializationUtils.fromJsonString(idstr, List.class));
            // An empty id list adds no id condition, so all matching processes for the model are
            // read.
            if (CollectionUtils.isNotEmpty(ids)) {
                builder.and("id", "in", ids);
            }
            DataSet ds = QueryServiceHelper.queryDataSet("queryYear", "eb_taskprocess", "id,task.tasklist.year as year,modifydate", builder.toArray(), "modifydate desc");
            long lastYear = 0L;
            WholeUserSelect userSelect = UserSelectUtils.getWholeUserSelect(getView());
            // From the relation graph the saved period is ignored so the year follows the linked
            // processes.
            if (userSelect != null && !isFromRelationGraph()) {
                lastYear=userSelect.getPeriod();
            }
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    // The saved period takes precedence; only when it is zero does the first row,
                    // the most recently modified process because of "modifydate desc", supply the
                    // year. Later rows only add to the year set.
                    if (lastYear == 0L) {
                        lastYear = next.getLong("year");
                    }
                    yearIds.add(next.getLong("year"));
                }
            }
            getPageCache().put("lastYear", String.valueOf(lastYear));
            getPageCache().put("yearIds", SerializationUtils.serializeToBase64(yearIds));
        } else {
            $queryYear();
        }
    }

    private void $queryYear(){
        QFBuilder builder = new QFBuilder();
        builder.add("task.model", "=", getModelId());
        if ("supervisor".equals(getUserRole())) {
            builder.add("supervisors.fbasedataid_id", "=", UserUtils.getUserId());
        } else {
            if (!isApproveBill()) {
                builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
            }
        }
        // A linked set keeps years in "modifydate desc" order so the first element is the latest
        // one, which the approval-bill branch below relies on.
        Set<Long> yearIds = Sets.newLinkedHashSet();
        DataSet ds = QueryServiceHelper.queryDataSet("queryYear", "eb_taskdecompose_entity", "id, task.tasklist.year as year, modifydate", builder.toArray(),"modifydate desc");

        long lastYear=0L;
        WholeUserSelect userSelect = UserSelectUtils.getWholeUserSelect(getView());
        if (userSelect != null) {
            lastYear=userSelect.getPeriod();
        }
        if (ds != null) {
            while (ds.hasNext()) {
                Row next = ds.next();
                if (lastYear == 0L) {
                    lastYear = next.getLong("year");
                }
                yearIds.add(next.getLong("year"));
            }
        }
        if(isApproveBill() && yearIds.size()!=0){
            // For approval bills the year of the most recently modified decomposition row wins
            // over the saved user selection, because the set keeps insertion order from the
            // "modifydate desc" query.
            lastYear=yearIds.iterator().next();
        }
        getPageCache().put("lastYear", String.valueOf(lastYear));
        getPageCache().put("yearIds", SerializationUtils.serializeToBase64(yearIds));
    }
}
