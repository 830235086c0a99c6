/*
 * Builds the submission for a whole organisation chosen in the budget-task tree, covering every
 * report under that organisation rather than single reports. getBGMSelectedTempRPTFromViewBatch
 * checks that the page is the task-execution page and that exactly one organisation node is
 * selected. It then calls orgGetTempInfo, which rebuilds the task list panel, drops reports that
 * are underway or completed, and turns each remaining report process into an ApproveBillRptTemp.
 * getApproveBillParams then marks the resulting bill as an organisation commit carrying the
 * organisation number and the selected organisation from the page cache.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 选任务提交，带组织节点,提交整个组织
 * 组织方式的提交包含组织下的所有报表,所以需要检查报表的状态
 */
public class CommitCommandBGMTaskOrg extends CommitCommandBGMTask implements ICommitCommandBGMOrg {

	public CommitCommandBGMTaskOrg(String pageId) {
		super(pageId);
	}

	/**
	 * 获取提交按钮标识
	 */
	@Override
	protected String getCommitBTNName() {
		return "orgcommit"; //组织提交
	}

	/**
	 * Takes the bill built by the parent and changes only its submit dimensions, so everything
	 * else stays as the parent set it.
	 */
	@Override
	protected ApproveBillSubMitInfo getApproveBillParams(String commitType, Collection<ApproveBillRptTemp> rptTemps) {
		ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(commitType, rptTemps);
		//修改bgmBill信息
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
				"number", new QFilter("id", "=", bgmBill.getSubmitDims().getOrgId()).toArray());
		bgmBill.getSubmitDims().setOrgNumber(dynamicObject.getString("number"));
		// Commit type "2" marks this bill as an organisation-level commit, as opposed to whatever
		// the parent sets.
		bgmBill.getSubmitDims().setCommitType("2");
		// The selected organisation is read from the page cache under "select_org", so it must be
		// cached before the commit runs.
		String selectOrg = formView.getPageCache().get("select_org");
		bgmBill.getSubmitDims().setSelectOrg(selectOrg);
		return bgmBill;
	}




    /**
     * 提交整个组织
     * 报表提交入参
     */
    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
       // Only the task-execution page is handled; the report-preparation list and any other plugin
       // return null, so nothing is submitted.
       if(formPlugin instanceof ReportPreparationListPlugin ){//不是任务执行界面，不做处理
           return null;
       }else if(formPlugin instanceof BgTaskExecutePlugin ){
           //是任务执行维度管理界面，判断选中的组织是否存在
           Map<String, Object> map = getSelectNodes();
            if (map == null){
                return null;
            }
           String nodeId = map.get("id").toString();
           // The last character of the node id gives the node type, and only "2" is accepted. For
           // example, "1001_2002_2" passes, while an id ending in "1" shows the message and
           // returns null.
           String type = nodeId.substring(nodeId.length() - 1);
           if (!"2".equals(type) ){
               formView.showMessage(ResManager.loadKDString("请选择一个组织","CommitCommand_10","epm-eb-formplugin",
               new Object[0]));
               return null;
           }
       }else{//其他界面，不做处理
           return null;
       }

       //根据选择的组织，判断组织的状态是否为可提交状态
        List<String> errorInfo = new ArrayList<>(10);
       // This returns null when there is nothing to submit. It returns an empty list when no task
       // list can be read from the tree.
       Collection<ApproveBillRptTemp> approveBillRptTemps =  orgGetTempInfo( formView,errorInfo);
        // Any messages in errorInfo are shown together as one operation result, and the whole
        // commit is abandoned by returning null.
        if(CollectionUtils.isNotEmpty(errorInfo)){
            String title = ResManager.loadResFormat("组织“%1”按组织提交不成功。",
                    "CommitCommand_12",
                    "epm-eb-formplugin");
            OperationResult result = new OperationResult();//操作结果
            for (String msg : errorInfo) {
                addErrInoResult(result, msg);
            }
            showOperationResult(title, result, pageCache, formView);
            return null;
        }
        return approveBillRptTemps;
    }

    protected Map<String, Object> getSelectNodes() {
        TreeView tasktree = formView.getControl("tasktree");
        java.util.List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
        // Zero or several selected nodes are both rejected, because the commit works on exactly
        // one organisation.
        if(selectedNodes.size() != 1){
            formView.showMessage(ResManager.loadKDString("请选择一个组织","CommitCommand_10","epm-eb-formplugin",
                    new Object[0]));
            return null;
        }
        Map<String, Object> map = selectedNodes.get(0);
        return map;
    }

    /**
     *  获取选中的组织，判断报表的状态，是否为可提交状态
     */
    private  Collection<ApproveBillRptTemp>  orgGetTempInfo(IFormView formView,List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if (formPlugin instanceof BgTaskExecutePlugin) {
            // Gives null unless the first selected node id splits into three parts. In that case
            // the method skips the body and returns an empty collection.
            String taskList = getTaskList();
            if (taskList != null) {
                ListPanelDraw listPanelDraw = getListPanelDraw();
                // Rebuilding the panel fills listData and reportProcessMap, which the rest of this
                // method reads.
                listPanelDraw.build(false);
                List<ListPanelDraw.ListItemInfo> listItemInfos = listPanelDraw.listData;
                if (CollectionUtils.isEmpty(listItemInfos)) {//返回信息为空
                    formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。", "CommitCommandBGMReport_1", "epm-eb-formplugin", new Object[0]));
                    return null;
                }
                //过滤报表的状态为 进行中、已完成的的报表
                Iterator<ListPanelDraw.ListItemInfo> iterator = listItemInfos.iterator();
                StringBuilder stringBuilder = new StringBuilder();
                // The iterator removes items in place. Items with no report process are dropped,
                // and so are items whose status is underway or completed and so may not be
                // submitted again.
                while (iterator.hasNext()) {
                    ListPanelDraw.ListItemInfo next = iterator.next();
                    String reportProcessKey = next.getReportProcessKey(stringBuilder);
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(reportProcessKey);
                    if (reportProcess == null) {
                        iterator.remove();
                    } else {//状态是进行中、已完成的，不允许再次提交
                        String status = reportProcess.getStatus();
                        if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status) ||
                                BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                            iterator.remove();
                        }
                    }
                }
                // A second emptiness check separates "no reports at all" from "every report
                // already submitted or approved".
                if (CollectionUtils.isEmpty(listItemInfos)) {//返回信息为空
                    formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。", "CommitCommandBGMReport_1", "epm-eb-formplugin", new Object[0]));
                    return null;
                }
                //设置返回对象，多个任务可能相同，需做clone处理
                Map<ListPanelDraw.ListItemInfo, ReportProcess> taskToReportProcessMap = new HashMap<>(16);
                List<ReportProcess> processList = new ArrayList<>(16);
                for (ListPanelDraw.ListItemInfo listItemInfo : listItemInfos) {
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(listItemInfo.getReportProcessKey(stringBuilder));
                    if (taskToReportProcessMap.containsValue(reportProcess)) {
                        try {
                            // A failed clone stops the whole commit as an unchecked exception.
                            reportProcess = reportProcess.clone();
                        } catch (CloneNotSupportedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    taskToReportProcessMap.put(listItemInfo, reportProcess);
                    processList.add(reportProcess);
                }

                // 从数据库加载报表流程
                DynamicObject[] rps = BusinessDataServiceHelper.load(processList.stream().map(ReportProcess::getId).distinct().toArray(),
                        BusinessDataServiceHelper.newDynamicObject("eb_reportprocess").getDataEntityType());
                // 按id建立报表流程映射
                Map<Object, DynamicObject> reportProcessDynamicMap = new HashMap<>(16);
                for (Object object : rps) {
                    DynamicObject dynamicObject = (DynamicObject) object;
                    // Keys are Long values from getLong, which match the Long from
                    // ReportProcess.getId used for the lookup below.
                    reportProcessDynamicMap.put(dynamicObject.getLong("id"), dynamicObject);
                }

                for (ReportProcess reportProcess : processList) {
                    Long id = reportProcess.getId();
                    DynamicObject processObj = reportProcessDynamicMap.get(id);
                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                    // Template name, id and number come from the loaded process row, not from the
                    // in-memory ReportProcess.
                    approveBillRptTemp.setTempName(processObj.getString("template.name"));
                    approveBillRptTemp.setTempId(processObj.getLong("template.id"));
                    approveBillRptTemp.setTempNumber(processObj.getString("template.number"));
                    approveBillRptTemp.setRptId(id);
                    // The template type is read with one extra load per report.
                    DynamicObject dataTypeObject = BusinessDataServiceHelper.loadSingle(approveBillRptTemp.getTempId(), "eb_templateentity");
                    String templateType = dataTypeObject.getString("templatetype");
                    approveBillRptTemp.setRptType(templateType);
                    // The task list id is the first segment of the tree node id, for example 1001
                    // from "1001_2002_2".
                    approveBillRptTemp.setTaskListId(Long.parseLong(taskList));
                    approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                    // An empty status is sent as UNSTARTED and a null approve bill id is sent as
                    // 0, so the bill never carries blanks for these fields.
                    approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ? BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());
                    approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? 0 : reportProcess.getApproveBillId());
                    // The match uses reference equality, which is why shared processes were cloned
                    // earlier. Each instance finds only the list item it was mapped from, and
                    // takes that item's task id as the sub-task id.
                    for (Map.Entry<ListPanelDraw.ListItemInfo, ReportProcess> entry : taskToReportProcessMap.entrySet()) {
                        if (reportProcess == entry.getValue()) {
                            approveBillRptTemp.setSubTaskId(entry.getKey().getTaskId());
                        }
                    }
                    returns.add(approveBillRptTemp);
                }
            }
        }
        return returns;
    }

	/**
	 * Reads the first selected node of the task tree through the plugin. Only ids with exactly
	 * three underscore-separated parts yield a task list id.
	 */
	protected String getTaskList(){
        String taskList = null;
        TreeView tasktree = ((BgTaskExecutePlugin)this.formPlugin).getControl("tasktree");
        List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
        if(CollectionUtils.isNotEmpty(selectedNodes)){
            Map<String, Object> map = selectedNodes.get(0);
            String nodeId = (String)map.get("id");
            String[] split = nodeId.split("_");
            if(split.length == 3){
                taskList = split[0];
            }
        }
        return taskList;
    }

	/**
	 * The panel is rebuilt from the model id, the user role and the page-cache entries
	 * current_taskp, current_org, current_task and filterCache, so it reflects whatever task,
	 * organisation and filter the page last cached.
	 */
	protected ListPanelDraw getListPanelDraw(){
        return new ListPanelDraw(formPlugin.getModelId(), ((BgTaskExecutePlugin)formPlugin).getUserRole(), formView.getPageCache().get("current_taskp"),
                formView.getPageCache().get("current_org"), formView.getPageCache().get("current_task"), formView.getPageCache().get("filterCache"),formView, false);
    }


}
