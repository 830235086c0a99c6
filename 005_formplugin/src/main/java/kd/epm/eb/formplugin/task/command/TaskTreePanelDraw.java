/*
 * Builds the task tree and status labels of a budget task form from the task process records of
 * one model. queryFromDB filters eb_taskprocess rows by model, template type, the current user's
 * role and optional form parameters. It groups them into four levels under a root: task list,
 * organization, task and template. build then pushes that root into the "tasktree" control. When
 * the form carries central approval bills, a task's template leaves are replaced by one copy per
 * bill. The root and counters are fields shared by the query and drawing steps, so the query must
 * run first.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

public class TaskTreePanelDraw implements BgTaskExecuteConstant {

    private Log log = LogFactory.getLog(TaskTreePanelDraw.class);

    private long modelId;
	private String userRole;
	private IFormView view;
	/**
	 * Replaced by every queryFromDB call; null until the first one.
	 */
	private TreeNode root = null;
	/**
	 * Values written as text to the four status labels by updateStatusPanel.
	 */
	private int submitted = 0;
	private int notsubmitted = 0;
	private int all = 0;
	private int overdue = 0;
	private String currentSelected;

	public TaskTreePanelDraw(long modelId, String userRole, final String currentSelected, final IFormView view) {
		this.modelId = modelId;
		this.userRole = userRole;
		this.currentSelected = currentSelected;
		this.view = view;
	}

	public TreeNode getRoot() {
		return root;
	}

	/**
	 * The query must come first, because updateTaskTree draws the root that queryFromDB creates.
	 */
	public void build() {
		refreshStatusPanel();
		// 更新Tree
		updateTaskTree();
	}

	/**
	 * Re-runs the query, so it also rebuilds root, but it does not redraw the tree control.
	 */
	public void refreshStatusPanel() {
		this.queryFromDB();
		// 更新状态
		updateStatusPanel();
	}

	private void updateTaskTree() {
		TreeView tree = (TreeView) view.getControl("tasktree");

		// Old nodes are cleared first so a rebuild does not add a second copy of the tree.
		tree.deleteAllNodes();
		// After queryFromDB the root is never null, even when no rows match, so the tree then
		// shows only the root node.
		if (root != null) {
			root.setIsOpened(true);
			tree.addNode(root);

			// 展开节点
			BgTaskExecuteHelper.spreadTreeNodes(root, 0);
		}
	}

	/**
	 * 刷新状态栏
	 */
	private void updateStatusPanel() {
		// Only the first label is checked; a form that has it is expected to have the other three.
		if (view.getControl("submittednum") != null) {
			((Label) view.getControl("submittednum")).setText(submitted + "");
			((Label) view.getControl("notsubmittednum")).setText(notsubmitted + "");
			((Label) view.getControl("allnum")).setText(all + "");
			((Label) view.getControl("overduenum")).setText(overdue + "");
		}
	}

	/**
	 * Reads the optional taskProcessIds form parameter, a JSON array of id strings such as
	 * ["101","102"], and turns it into an id-in filter. Returns null when the parameter is missing
	 * or yields no ids, and the caller then adds no restriction.
	 */
	public QFilter getTaskPrecessIdQfilter() {
		String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
		if (StringUtils.isEmpty(idstr)) {
			return null;
		}
		List<String> ids = (List<String>) SerializationUtils.fromJsonString(idstr, List.class);
		List<Long> rids = IDUtils.toLongs(ids);
		if (rids != null && !rids.isEmpty()) {
			return new QFilter("id", "in", IDUtils.toLongs(rids));
		}
		return null;
	}

	/**
	 * Any non-empty approveBill parameter counts as true, and queryFromDB then leaves out the
	 * executor filter for non-supervisors.
	 */
	private boolean isApproveBill() {
		boolean flag = false;
		String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
		if (StringUtils.isNotEmpty(idstr))
			flag = true;
		return flag;
	}

	// 查询、组织数据
	@SuppressWarnings("unchecked")
	private void queryFromDB() {
		// A fresh root is made before any early return, so a query without data leaves an empty
		// root rather than the previous tree.
		root = new TreeNode(null, "#", ResManager.loadKDString("全部", "TaskTreePanelDraw_0", "epm-eb-formplugin", new Object[0]));
		QFBuilder builder = new QFBuilder("task.tasklist.model", "=", modelId);
		builder.add("templatetype", "=", "eb_templateentity");
		// 按模型、模板类型及用户角色过滤
		if ("supervisor".equals(userRole))
			builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
		else if (!isApproveBill())
			builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());

		// Narrows the query to the process ids passed in by the calling form, if there are any.
		QFilter qFilter = getTaskPrecessIdQfilter();
		if (qFilter != null)
			builder.add(qFilter);
		Map<Long, String> reportProcessStatusMap = Maps.newLinkedHashMap();
		// The status map is filled from the filter before the year condition is added; when the
		// helper reports no data, the tree keeps only its root.
		boolean empty =
				BgTaskProcessHelper.loadReportProcessStatus(this.modelId, builder, reportProcessStatusMap);
		if (empty) {
			return;
		}
		// Stored zipped and Base64-encoded in the page cache. It is written before the year
		// filter, so it covers every year of the matching processes.
		view.getPageCache().putBigObject("reportProcessStatusMap", GZIPUtils.zipAndBase64(JSONUtils.toString(reportProcessStatusMap)));
		Object year = view.getModel().getValue("year");
		// When no year is selected, processes from all years are listed.
		if (year != null) {
			long id = ((DynamicObject)year).getLong("id");
			builder.and("task.tasklist.year", "=", id);
		}
		// Rows are sorted with the newest change first, then by organization long number and
		// template sequence. This order decides the order in which branches are first created.
		DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", "id,state,org.id as orgId,org.longNumber, orgview as orgViewId,task.id as taskId,templatetype, template, tempseq, modifydate", builder.toArray(), "modifydate desc,org.longNumber,tempseq");
		List<Map<String, Object>> rst;
		// The data set is closed even if the conversion throws.
		try {
			rst = CommonServiceHelper.transDataSet(ds);
		} finally {
			if (ds != null)
				ds.close();
		}
		// Holds a supervisor's merged template leaf, keyed by the level-three id joined directly
		// to the template id, e.g. "20_30_3" and 9 give "20_30_39".
		Map<String, TreeNode> tempMap = new HashMap<>(16);
		// Indexes the level one to three nodes by their composite id, so later rows reuse existing
		// branches.
		Map<String, TreeNode> allNodes = new HashMap<>(16);
		// Task sequence of each level-three node, read by addLevelThreeNode to order siblings.
		Map<String, Integer> taskSeqMap = new HashMap<>(16);
		Set<Long> taskProcessIds = new HashSet<>(16);
		// Receives a level-three node once per row, so it can hold the same node several times.
		List<TreeNode> levelThreeNodes = new ArrayList<>(16);
		if (rst != null && !rst.isEmpty()) {

			Set<Long> taskIds = Sets.newLinkedHashSet();
			Set<Long> templateIds = Sets.newLinkedHashSet();
			// Distinct ids are collected first, so tasks and templates are fetched with one query
			// each instead of one per row.
			for (Map<String, Object> row : rst) {
				taskIds.add(IDUtils.toLong(row.get("taskid")));
				templateIds.add(IDUtils.toLong(row.get("template")));
			}

			IModelCacheHelper modelCacheHelper =  ModelCacheContext.getOrCreate(modelId);
			Dimension orgDim = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
			Map<Long, DynamicObject> taskMap = TaskUtils.queryTask(new QFBuilder("id", "in", taskIds));
			Set<Long> taskListIds = taskMap.values().stream().map(task -> task.getLong("tasklist.id"))
					.collect(Collectors.toSet());
			Map<Long, DynamicObject> taskListMap = TaskUtils.queryTaskList(new QFBuilder("id", "in", taskListIds));
			Map<Long, DynamicObject> templateMap =
					TemplateUtils.queryTemplate(modelCacheHelper.getModelobj().isModelByNewEB(), new QFBuilder("id", "in", templateIds));

			Map<Long, Member> orgMemberMap = new HashMap<>(16);
			for (Map<String, Object> row : rst) {

				Long taskProcessId = (Long) row.get("id");
				Long taskId = (Long) row.get("taskid");
				Long tempId = (Long) row.get("template");
				Long orgId = (Long) row.get("orgid");
				String status = reportProcessStatusMap.get(taskProcessId);
				Long orgViewId = (Long) row.get("orgviewid");
				Member orgMember;
				DynamicObject task = taskMap.get(taskId);
				// Members are cached per org id, null results included, so the view id of the
				// first row seen for an org decides its lookup.
				if (orgMemberMap.containsKey(orgId)) {
					orgMember = orgMemberMap.get(orgId);
				} else {
					orgMember = orgDim.getMember(orgViewId, orgId);
					orgMemberMap.put(orgId, orgMember);
				}

				// A row whose task, organization, task list or template can't be resolved adds no
				// node at all.
				if (task == null || orgMember == null) {
					continue;
				}

				DynamicObject taskList = taskListMap.get(task.getLong("tasklist.id"));
				DynamicObject template = templateMap.get(tempId);

				if (taskList == null || template == null) {
					continue;
				}

				Long taskListId = taskList.getLong("id");

				String taskName = task.getString("name");
				int taskSeq = task.getInt("taskseq");

				String orgName = orgMember.getName();
				String orgNumber = orgMember.getNumber();
				String orgLongNumber = orgMember.getLongNumber();

				String templatetype = (String) row.get("templatetype");
				// A blank type becomes "bcm_templateentity"; a null type stays null.
				if (templatetype != null && templatetype.trim().length() < 1) {
					templatetype = "bcm_templateentity";
				}

				String reporttype = template.getString("templatetype");
				String tempName = template.getString("name");

				// Node ids encode their level as taskListId_1, taskListId_orgId_2, orgId_taskId_3
				// and taskProcessId_tempId_4. For example, task list 10, org 20 and task 30 give
				// 10_1, 10_20_2 and 20_30_3.
				TreeNode levelThreeNode;
				TreeNode levelOneNode = allNodes.get(taskListId + "_1");
				// A new task list creates its whole branch at once. Branches are appended, so
				// lists and orgs keep the order in which they first appear in the sorted rows.
				if (levelOneNode == null) {
					String taskListName = taskList.getString("name");
					levelOneNode = new TreeNode(root.getId(), taskListId + "_1", taskListName);
					TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(), taskListId + "_" + orgId + "_2", orgName);
					levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);

					levelOneNode.addChild(levelTwoNode);
					levelTwoNode.addChild(levelThreeNode);
					root.addChild(levelOneNode);
					allNodes.put(levelOneNode.getId(), levelOneNode);
					allNodes.put(levelTwoNode.getId(), levelTwoNode);
					allNodes.put(levelThreeNode.getId(), levelThreeNode);

					taskSeqMap.put(levelThreeNode.getId(), taskSeq);
				} else {
					TreeNode levelTwoNode = allNodes.get(taskListId + "_" + orgId + "_2");
					if (levelTwoNode == null) {
						levelTwoNode = new TreeNode(levelOneNode.getId(), taskListId + "_" + orgId + "_2", orgName);
						levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
						levelTwoNode.addChild(levelThreeNode);
						levelOneNode.addChild(levelTwoNode);
						allNodes.put(levelTwoNode.getId(), levelTwoNode);
						allNodes.put(levelThreeNode.getId(), levelThreeNode);
						taskSeqMap.put(levelThreeNode.getId(), taskSeq);
					} else {
						levelThreeNode = allNodes.get(orgId + "_" + taskId + "_3");
						// Only this path inserts by task sequence; the first task under an
						// organization is simply added.
						if (levelThreeNode == null) {
							levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);

							addLevelThreeNode(levelTwoNode, levelThreeNode,taskSeq,taskSeqMap);

							allNodes.put(levelThreeNode.getId(), levelThreeNode);
							taskSeqMap.put(levelThreeNode.getId(), taskSeq);
						}
					}
				}

				levelThreeNodes.add(levelThreeNode);
				// Each row gets one leaf. Its data carries the template, process and organization
				// values that are read back from the node.
				TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), taskProcessId + "_" + tempId + "_4", tempName);
				HashMap<String, String> map = new HashMap<>(16);

				map.put("templatetype", templatetype);
				map.put("reporttype", reporttype);
				map.put("templateid", tempId.toString());
				map.put("processid", taskProcessId.toString());
				map.put("processidall", taskProcessId.toString());
				// True only when the loaded status equals the COMPLETED number, so a process with
				// no status counts as not completed.
				map.put("completed", Boolean.toString(BgTaskStateEnum.COMPLETED.getNumber().equals(status)));
				map.put("orgViewId", orgViewId.toString());
				map.put("orgNumber", orgNumber);
				map.put("orgLongNumber", orgLongNumber);
				levelfourNode.setData(map);

				// Supervisors get one leaf per template under a task. Rows for the same template
				// are merged, processidall gathers their ids, and the leaf turns red with
				// completed false once any process is open. For example, processes 1 (done) and 2
				// (open) give one red leaf with processidall "1,2".
				if ("supervisor".equals(userRole)) {
					if (tempMap.containsKey(levelThreeNode.getId() + tempId)) {
						TreeNode node = tempMap.get(levelThreeNode.getId() + tempId);
						Map<String, String> nodeData = (Map<String, String>) node.getData();
						nodeData.put("processidall", nodeData.get("processidall") + "," + taskProcessId);
						if (!Boolean.parseBoolean(((Map<String, String>) (levelfourNode.getData())).get("completed"))) {
							nodeData.put("completed", Boolean.FALSE.toString());
							node.setColor("red");
						}
					} else {
						if (Boolean.parseBoolean(((Map<String, String>) (levelfourNode.getData())).get("completed")))
							levelfourNode.setColor("green");
						else {
							levelfourNode.setColor("red");
						}
						levelThreeNode.addChild(levelfourNode);
						tempMap.put(levelThreeNode.getId() + tempId, levelfourNode);
					}
				} else {
					levelThreeNode.addChild(levelfourNode);
				}

				taskProcessIds.add(ConvertUtils.toLong(taskProcessId));

			}

		}

		// The rest runs only when the form carries central approval bills; otherwise the tree
		// stays as built.
		Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(view);
		if (processBillMap.size()==0)return;
		List<Long> processIds = processBillMap.keySet().stream().map(ConvertUtils::toLong).collect(
				Collectors.toList());
		Map<Long, Long> approveBillMap = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
		Map<Long, List<Long>> allRefCentralBillMap = CentralOptimization.getInstance().getAllRefCentralBillMap(approveBillMap);
		// If any process of the bill map lacks its bills in the referenced-bill map, the tree
		// stays as built.
		if (!checkAllExist(allRefCentralBillMap, processBillMap,processIds))return;

		Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(taskProcessIds);
		/**
		 * 按汇报过程关联的集中审批单重建三级节点的子节点
		 */
		List<TreeNode> hasCheckNodes = new ArrayList<>(16);
		// Each task node's children are replaced by copies of its leaves, one per central bill of
		// the leaf's report process. Leaves without a report process or without bills are dropped.
		// For example, leaf 5_9_4 with bills 77 and 78 becomes 5_9_4!77 and 5_9_4!78.
		for (TreeNode threeNode : levelThreeNodes) {
			List<TreeNode> _children = new ArrayList<>(16);
			List<TreeNode> children = threeNode.getChildren();
			// hasCheckNodes stops a node listed more than once from being rebuilt from children
			// that were already replaced.
			if (children == null || hasCheckNodes.contains(threeNode)) continue;
			for (TreeNode child : children) {
				Map<String, String> nodeData = (Map<String, String>) child.getData();
				Long processId = ConvertUtils.toLong(nodeData.get("processid"));
				Long reportProcessId = taskProcessToReportProcessMap.get(processId);
				if (reportProcessId == null||reportProcessId==0)continue;
				List<Long> bills = allRefCentralBillMap.get(reportProcessId);
				if (bills == null)continue;
				for (Long bill : bills) {
					TreeNode node = new TreeNode(child.getParentid(), child.getId() + "!" + bill, child.getText());
					// Each copy gets its own data map, so the bill id written into one copy does
					// not appear in the others.
					Map<String, String> _nodeData = new HashMap<>(nodeData);
					_nodeData.put(CentralOptimization.CENTRAL_BILL, String.valueOf(bill));
					node.setData(_nodeData);
					_children.add(node);
				}

			}
			threeNode.setChildren(_children);
			hasCheckNodes.add(threeNode);
		}

	}

	/**
	 * Returns false for an empty id list. Otherwise, for each id, it requires a non-empty entry in
	 * allRefCentralBillMap that contains every bill listed for that id, looked up as a string, in
	 * processBillMap.
	 */
	private boolean checkAllExist(Map<Long, List<Long>> allRefCentralBillMap,
								  Map<String, List<Long>> processBillMap, List<Long> processIds) {
		if (processIds.size() == 0) return false;
		for (Long processId : processIds) {
			List<Long> bills = allRefCentralBillMap.get(processId);
			if (bills == null || bills.size()==0) return false;
			List<Long> _bills = processBillMap.get(String.valueOf(processId));
			if (bills.containsAll(_bills)) continue;
			return false;
		}
		return true;
	}

	// 按taskseq顺序插入三级节点
	private void addLevelThreeNode(TreeNode levelTwoNode, TreeNode levelThreeNode, int taskSeq, Map<String, Integer> taskSeqMap) {
		List<TreeNode> subTaskChildren = levelTwoNode.getChildren();
		// i ends at the first sibling whose recorded sequence is at least taskSeq, or at the end
		// when there is none, or at 0 when there are no children. For example, siblings with seq
		// 1, 3 and 5 and taskSeq 4 give i = 2, before the 5; an equal seq also goes first.
		// Siblings without a recorded seq are passed over.
		int i = 0;
		if(CollectionUtils.isNotEmpty(subTaskChildren)){
			for(i = 0;i<subTaskChildren.size();i++){
				Integer seq = taskSeqMap.get(subTaskChildren.get(i).getId());
				if(seq != null && taskSeq <= seq){
					break;
				}
			}
		}

		levelTwoNode.addChild(i, levelThreeNode);
	}

}
