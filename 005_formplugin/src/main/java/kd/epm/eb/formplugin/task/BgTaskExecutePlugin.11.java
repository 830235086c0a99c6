package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 填报任务执行
 * 
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener,FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {
    
    protected AbstractReportPlugin abstractReportPlugin = null;
    private TabManager taskTabManager = null;
     
    private Long modelId = 0L;

    private void doOrgCommit(){
 
        TreeView orgtree =  this.getView().getControl("tasktree");
        List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
        // Assumes at least one node is selected; with an empty selection get(0) throws.
        Map<String, Object> map = selectedNodes.get(0);
        String nodeId = (String)map.get("id");

        TreeNode cacheLeftRoot = getCacheLeftRoot();
        Set<Long> taskIds = new HashSet<>(16);
        if (cacheLeftRoot != null) {
            // The looked-up node is dereferenced without a null check, so a selected id that is
            // absent from the cached tree within depth 100 throws here.
            TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 100);
            List<TreeNode> children = treeNode.getChildren();
            if(CollectionUtils.isNotEmpty(children)){
                for (TreeNode child : children) {
                    String id = child.getId();
                    // Task nodes whose ids split on "_" into exactly three parts carry the task id
                    // in the middle part, e.g. "a_1001_b" adds 1001; other child ids are skipped.
                    String[] s = id.split("_");
                    if(s.length==3){
                        taskIds.add(Long.parseLong(s[1]));
                    }
                }
            }
        }

        // The pre-task check runs before the commit command, so a failed check stops the submit
        // before anything is committed.
        checkPreTask(taskIds,ReportOperationEnum.SUBMIT);
        // The flag is set as a custom parameter before the commit command executes, so that the
        // command can read it from the view's show parameters.
        this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull",true);
        new CommitCommandBGMTaskOrg("orgcommit").execute(this);
        // Refreshes after the commit so the tree and the status counts show the new states.
        doRefresh();
    }

    private void refreshStatusPanel() {

        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw( this.getModelId(), getUserRole(),getPageCache().get("filterCache"),getView());
        taskTreePanelDraw.refreshStatusPanel();

    }

    public void refreshTaskTree(boolean defaultFocus, boolean isClick) {

        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw( this.getModelId(), getUserRole(),getPageCache().get("filterCache"),getView());
        //构建树
        taskTreePanelDraw.build();
        TreeNode root = taskTreePanelDraw.getRoot();
        TreeSearchUtil.clearSearchPageCache(getPageCache(),
                new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
        //缓存树，用于搜索
        cacheLeftRoot(root);

        // Toolbar items and the report panels are hidden only on a click-driven refresh that finds
        // no task under the root.
        if ((root == null || (root.getChildren() == null || root.getChildren().size() == 0)) && isClick) {
            setItemvisible(false, enableToolbarItemList());
            setItemvisible(false, "flexpanelap1", "flexpanelap2","flexpanelap21", "multrptpanel");
        }
        TreeView tree = this.getControl("tasktree");
        if (defaultFocus && root != null && root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null && isClick) {

            // Clearing the cached current node before the programmatic click makes the click count
            // as a new node rather than a repeat of the previous one.
            getPageCache().put("current_node_id", null);
            if (isApproveBill() || isFromRelationGraph()) {
                // In approval-bill or relation-graph mode the node matching the passed org and
                // task list is preferred; the first child is the fallback when none matches.
                if (!clickTreeNodeByApprove(root,tree)) {
                    treeNodeClick(root, tree, root.getChildren().get(0));
                }
            } else {
                treeNodeClick(root, tree, root.getChildren().get(0));
            }

        }
    }

    private void treeNodeClick(TreeNode root, TreeView tree, TreeNode node) {
        tree.focusNode(node);
        tree.treeNodeClick(root.getId(), node.getId());
    }

    private boolean clickTreeNodeByApprove (TreeNode root,TreeView tree) {

        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        Object taskListId = this.getView().getFormShowParameter().getCustomParam("taskListId");
        // Both parameters must be strings; any other type, or a missing value, skips the search
        // and returns false.
        if (orgid instanceof String && taskListId instanceof String) {
            List<TreeNode> children = root.getChildren();
            if (children != null && children.size() > 0) {
                for (TreeNode cln : children) {
                    String[] split = cln.getId().split("_");
                    // Top-level ids split into two parts carry the task list id first; org nodes
                    // below split into three parts carry the org id in the middle.
                    if (split.length==2 && StringUtil.equals(split[0],(String) taskListId)) {
                        for (TreeNode orgcln : cln.getChildren()) {
                            String[] strings = orgcln.getId().split("_");
                            if (strings.length==3 &&  StringUtil.equals((String) orgid, strings[1])) {
                                // Expands the first top-level child, not the matched one, before
                                // clicking the org node.
                                tree.expand((root.getChildren().get(0)).getId());
                                treeNodeClick(root, tree, orgcln);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;

    }

	public void refreshTaskTree() {

        refreshTaskTree(true, true);
    }
    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = (SplitContainer) getControl("splitcontainerap");
        // hidePanel takes a hide flag, so the show flag is negated; a null Boolean would throw on
        // unboxing.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        // Exactly one of the two panels is visible at any time; the other is hidden in the next
        // line.
        this.getView().setVisible(true, showLeftTree ? "lefttreepanel" : "treepanelswitchpanelrpt");
        this.getView().setVisible(false, showLeftTree ? "treepanelswitchpanelrpt" : "lefttreepanel");
        switchLeftSplitContainer(showLeftTree);
    }

    private void fireClickNodeEvent() {
        String nodeId = getPageCache().get("nodeId");
        String parentNodeId = getPageCache().get("parentNodeId");
        TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
        clickTreeNode(event);
    }

    @Override
    public void fireCurrTreeNodeClick() {
        String nodeid = getPageCache().get("current_node_id");
        if (StringUtils.isNotEmpty(nodeid)) {
            TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
            clickTreeNode(event);
        }
    }

    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long processId = getProcessId();

        QFilter qFilter = null;
        // Returns null, meaning no extra filter, unless both the current org and the current
        // report are cached.
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", this.getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(this.getModelId(), templateId, processId, ProcessTypeEnum.TASK);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                // The current org is always allowed, plus any org whose number is in the
                // template's org range; an empty range keeps the filter at model only.
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }
    
    @Override
    public AbstractReportPlugin getReportProcessPlugin(){
        
        // The plugin is rebuilt when the cached report type no longer matches its class, so
        // switching between dynamic and fixed reports never reuses the wrong processor.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin) ) {
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }

        return abstractReportPlugin;
    }

    private boolean matchPluginType(AbstractReportPlugin plugin) {

        String rpt_type = null;
        // With no plugin or no cached report type, and for any other type, the match counts as
        // true and nothing is rebuilt.
        if (plugin == null || (rpt_type = getPageCache().get("current_rpt_type")) == null) {
            return true;
        }

        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
            return plugin instanceof DynamicReportProcess;
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
            return plugin instanceof FixReportProcess;
        }

        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())){
            return;
        }
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        switch (key){
            case "ls_reportname":
                //报告名称
                Object processid = this.getModel().getValue("ls_taskprocessid", rowIndex);
                if (processid != null) {
                    cacheSubmitInfo(rowIndex);
                    openReportPage(processid.toString());
                }
                break;
            case "ls_assigner":
                //填报人
                Object userId = this.getModel().getValue("ls_assignerid", rowIndex);
                if (userId != null) {
                    openUserPage(userId.toString());
                }
                break;
            case "ls_executablecount":
            case "ls_completedcount":
                //已办 or 待办
                List<QFilter> qFilters = new ArrayList<>(16);
                Object templateid = this.getModel().getValue("ls_reportid", rowIndex);
                Object taskId = this.getModel().getValue("ls_taskid", rowIndex);
                Object orgId = this.getModel().getValue("ls_orgid", rowIndex);

                // Completed count lists completed tasks; executable count lists every other state.
                if ("ls_completedcount".equals(key)) {
                    qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));//已办
                }
                if ("ls_executablecount".equals(key)) {
                    qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));//待办
                }
                // The cached current task takes precedence over the row's task id.
                if(getPageCache().get("current_task")!=null){
                	qFilters.add(new QFilter("task", "=",IDUtils.toLong(getPageCache().get("current_task"))));//任务id
                }else if (taskId!=null) {
                    qFilters.add(new QFilter("task", "=",IDUtils.toLong(taskId)));//任务id
                }
                // An org id of 0 on the row means no org filter is added.
                if(!Objects.equals(orgId,0L)){
                	  qFilters.add(new QFilter("org", "=",IDUtils.toLong(orgId)));//组织id
                }
                if(getPageCache().get("current_taskp")!=null){
                	qFilters.add(new QFilter("task.tasklist.id", "=",IDUtils.toLong(getPageCache().get("current_taskp"))));//方案id
                }
                
                if(templateid!=null){
                	qFilters.add(new QFilter("template.id", "=",IDUtils.toLong(templateid)));//模板id
                }
                // A supervisor sees rows they track; anyone else sees rows where they are an
                // executor.
                if (isSupervisorView()) {
                    qFilters.add(new QFilter("entryentity.supervisor", "=",this.getUserId()));//跟踪人
                } else {
                	qFilters.add(new QFilter("executors.fbasedataid_id", "=",this.getUserId()));//填报人
                }

                openSubmitDetailPage(qFilters);
                break;
            case "splitbills":
            	 //跳转集中审批
            	 RptPluginCommonLogic.getInstance(this).checkPerm("btn_viewcentralreport_l",this.getView().getFormShowParameter().getFormId());
            	 Long processId= (Long)getFocusEntryValue("entryentity", "reportprocess", "id");
            	 Long billId=ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
           		 // Without a main approval bill for the focused process there is nothing to open,
           		 // so the click ends silently.
           		 if(billId==null ||billId==0L){
           			 return;
           		 }
           		 Map<Long, Long> approveMap = new HashMap<>(16);
           		 approveMap.put(processId, billId);
           		 CentralOptimization.getInstance().openCentralApproveList(getView(), this.getModelId(), approveMap, getPluginName(), true);
            	break;
            default:
            		break;
        }
    }

    public void cleanVirtualReportProcess() {
        // The key is built as the current report id followed by "lastselect_" and the entity
        // dimension number, matching how the last entity selection is cached.
        getPageCache().remove(getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
    }
    private void openReportPage(String processid) {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);
        List<TreeNode> nodes = allnodes.stream().filter(e -> {
            if (e.getData() != null && e.getData() instanceof Map) {
                Map dataMap = (Map) e.getData();
                // Matches by substring, so a process id that is contained within another id in
                // "processidall" can also match; the first match is focused.
                return dataMap.containsKey("processidall") && dataMap.get("processidall").toString().contains(processid);
            }
            return false;
        }).collect(Collectors.toList());

        if (nodes != null && !nodes.isEmpty()) {
            cleanVirtualReportProcess();
            TreeView tree = this.getControl("tasktree");
            tree.focusNode(nodes.get(0));
            tree.treeNodeClick((root).getId(), (nodes.get(0)).getId());
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // 单据list
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        // 单选
        listShowParameter.setMultiSelect(false);
        // 是否显示标题
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>(16);
        }
        // The model list is limited to models that have tasks; the control's own filters are kept.
        qFilterList.add(new QFilter("id","in",getModelIdsByTasks()));
        if (listShowParameter.getCustomParams() != null){
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter","true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        // 弹出单据列表界
        this.getView().showForm(listShowParameter);
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    public String getSpreadKey() {

        return "report";
    }

    public String getModelSign(){
        return "model";
    }


    public boolean isReportNode(){
        return  getPageCache().get("current_rpt")!=null;
    }

	protected boolean isModified() {
		if (isReportNode()) {
			try {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin == null) {
					return false;
				}

				return abstractReportPlugin.isModified();

			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			}
		}
		return false;
	}

    /**
     * The manager is read from the page cache once per plugin instance and kept in the field;
     * cacheTaskTabManager writes it back so later requests see changes.
     */
    public TabManager getTaskTabManager(){
        if(taskTabManager != null){
            return  taskTabManager;
        }

        String str = getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if(StringUtils.isNotEmpty(str)){
            // The serialized bytes are stored as a string in the page cache, so the string is
            // deserialized here.
            taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        }else{
            taskTabManager = new TabManager();
        }

        return taskTabManager;
    }

    protected void cacheTaskTabManager(){
        if(taskTabManager != null){
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY",
                    ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }
    private String getCacheCurrentNodeID() {
        return this.getPageCache().get("current_node_id");
    }

    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        // The event node id must not be null; a null cached id makes this false.
        return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
    }

    private void setStatus(Object showtype) {
        try {
            String status = showtype.toString();
            if ("pendingnum".equals(status)) {
                // Pending shows the not-submitted tab and caches states "0,7"; submitted caches
                // "3,5"; any other value shows all without changing the cached state.
                statusNumberClick("notsubmittednum");
                getPageCache().put("state", "0,7");
            } else if ("submitnum".equals(status)) {
                statusNumberClick("submittednum");
                getPageCache().put("state", "3,5");
            } else {
                statusNumberClick("allnum");
            }
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    private Long getReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private void setCellTag(Object backData) {
        if(backData != null) {
            // The callback data is a Base64-serialized map with "memberskey" and "remark"; tags
            // are refreshed only when memberskey is non-empty.
            Map<String, Object> data = (Map)SerializationUtils.deSerializeFromBase64((String)backData);

            String memberskey = (String)data.get("memberskey");
            String remark = (String)data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = getPageCache().get("memberskey");
            if(StringUtils.isNotEmpty(memberskey)) {
                Long reportProcessId = getReportProcessId();
                if (notEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", reportProcessId));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the most recently modified cell attachment of this report process is
                    // fetched, so at most one row is checked against the cached key.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator iterator = dynamicObjects.stream().filter((e) -> {
                            return e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey);
                        }).iterator();

                        while (iterator.hasNext()) {
                            DynamicObject next = (DynamicObject) iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            // The cell tag is cleared only when the attachment has no remark and
                            // zero attachments.
                            if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }

    }

    private boolean isApproveBill () {

        boolean flag = false;
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            // Also records the mode in the page cache, so calling this has a side effect beyond
            // the returned flag.
            this.getPageCache().put("isApproveBill","1");
        }
        return flag;
    }

}
