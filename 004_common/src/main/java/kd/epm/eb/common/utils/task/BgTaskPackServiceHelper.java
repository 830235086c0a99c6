/*
 * Reads a model's budget task packs (eb_tasklist), builds display trees from them, and manages how
 * packs are assigned to organisations. eb_taskorg rows record which org a pack is assigned to,
 * with a range value. eb_taskprocess rows are the execution records generated per task, org,
 * template and executor. distribution writes assignment rows and then calls distributionProcess
 * inside one new transaction. unDistOrg and unDistOrgTask reverse this, but do nothing when a
 * matching execution record is underway or completed. distributionProcessNew and
 * distributionTaskProcess add or update execution records from caller-supplied executor and
 * supervisor data, finding existing records through underscore-joined id keys; selected [orgId,
 * rangeValue] pairs are turned into org units by OrgMemberUtils.getSelectOrgUnits.
 */
package kd.epm.eb.common.utils.task;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OrgMemberUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskPackServiceHelper {

	/**
	 * Select list shared by query and queryByQfilters. It includes every path read by getNewTree,
	 * getPackNode and getDataTypeNodeNew, so a path added to packNodeParams must also be added
	 * here, because the rows carry only these columns.
	 */
	public static final String FIELDS = "id, number, name, description, year.id, year.name, year.number, datatype.id, datatype.name, datatype.number, "
									  + " version.id, version.name, version.number, model.id, model.name, model.number, model.shownumber , group.id,group.code,group.name ,catalog";
	
	/**
	 * Keys of a data-type node's data map. They pair by index with dataTypeValues, so both arrays
	 * must keep the same length and id, name, number order.
	 */
	private static final String[] commonNodeKeys = { "id", "name", "number" };
	/**
	 * Year paths in the same id, name, number order as commonNodeKeys.
	 */
	private static final String[] yearNodeValues = { "year.id", "year.name", "year.number" };
	
	/**
	 * Pack paths copied into a data-type node. Index i is stored under commonNodeKeys[i], so
	 * datatype.name becomes the node's name.
	 */
	private static final String[] dataTypeValues = { "datatype.id", "datatype.name", "datatype.number" };
	
	/**
	 * Version paths in the same id, name, number order as commonNodeKeys.
	 */
	private static final String[] versionNodeValues = { "version.id", "version.name", "version.number" };
	
	/**
	 * Group keys use code where the other key arrays use number. Index i here pairs with index i
	 * of groupNodeValues.
	 */
	private static final String[] groupNodeKeys = { "id", "name", "code"};
	private static final String[] groupNodeValues = { "group.id", "group.name", "group.code"};
	
	
	/**
	 * Each path is copied as a string into a pack node's data map, using the path itself as the
	 * key. For example, key year.id holds the year id as text. Every entry must also appear in
	 * FIELDS.
	 */
	private static final String[] packNodeParams = { "id", "name", "number",    "description", 
										   "year.id", "year.name", "year.number", 
										   "datatype.id", "datatype.name", "datatype.number", 
										   "version.id", "version.name", "version.number",
										   "group.id", "group.code", "group.name", "catalog"
										};
	
	/**
	 * Initial capacity for the node data maps built in getDataTypeNodeNew and getPackNode.
	 */
	private static final int CAPACITY = 16;
	
	/**
	 * Returns every pack row of one model with the FIELDS columns, or null when modelId is 0. A
	 * null modelId throws NullPointerException, because the comparison unboxes it.
	 */
	public static DynamicObjectCollection query(Long modelId){		
		if (modelId == 0l) {
			return null;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId)); // 当前模型模型		
		return QueryServiceHelper.query("eb_tasklist", FIELDS, builder.toArrays() );
	}
	
	/**
	 * 根据过滤条件查找
	 * @param modelId
	 * @param qFilters
	 * @return
	 */
	public static DynamicObjectCollection queryByQfilters(Long modelId, List<QFilter> qFilters){		
		// Same 0 and null handling as query. The caller's filters are appended after the model
		// filter in the same filter array.
		if (modelId == 0l) {
			return null;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId)); // 当前模型模型		
		builder.add(qFilters);
		return QueryServiceHelper.query("eb_tasklist", FIELDS, builder.toArrays() );
	}
	
	
	
	/**
	 * Builds a two-level tree under an unnamed root: one child per distinct datatype.number, with
	 * one leaf per pack beneath it. The caller's collection is sorted in place first, so its order
	 * changes for the caller too.
	 */
	public static TreeNode getNewTree(DynamicObjectCollection taskPacks){
		
		TreeNode root = new TreeNode(null, "#", ResManager.loadKDString("未命名", "BgTaskPackServiceHelper_4", "bos-entity-core"));
		
		// Null or empty input returns the root with no children.
		if (taskPacks == null  || taskPacks.isEmpty() ) {
			return root;
		}
		
		//数据类型和任务包分别排序
		Collections.sort(
			taskPacks, new Comparator<DynamicObject>() {
	            // Rows with an empty data-type number sort before others. Data types sort by
	            // number in descending order (o2 compared to o1), so numbers B and A put the B
	            // group ahead of the A group.
	            @Override
	            public int compare(DynamicObject o1, DynamicObject o2) {
	            	 //数据类型
	            	if(o1 == null || StringUtils.isEmpty(o1.getString("datatype.number"))){
	            		 return -1;
	            	}
	            	
	            	if(o2 == null || StringUtils.isEmpty(o2.getString("datatype.number"))){
	            		return 1;
	            	}
	            	
	            	// 先根据数据类型排序，在根据任务包排序
	                int re = o2.getString("datatype.number").compareTo(o1.getString("datatype.number"));
	                
	                // A tie on data type falls back to ascending pack number, so P01 comes before
	                // P02 within one type.
	                if(re == 0){
	                	re = o1.getString("number").compareTo(o2.getString("number"));
	                }
	                
	                return re;
	            }
		});
		
		
		// Holds one node per data-type number, so each type node is created and attached to the
		// root only once.
		Map<String, TreeNode>  datatypeNodeMap = new HashMap<>();
		TreeNode dataTypeNode = null;
		TreeNode  packNode = null;
		
		//存储每个类型的的包下都有哪些节点
		Set<String> nodeIds = new HashSet<>();
		
		// nodeIds holds the ids of type nodes and of packs already placed. A pack whose id is
		// already present is skipped, so a pack id repeated across rows appears once.
		for (DynamicObject pack : taskPacks) {
			
			// 数据类型
			dataTypeNode = datatypeNodeMap.get(pack.getString("datatype.number"));
			
			// The first pack of a new data type creates the type node, attaches it to the root and
			// records its id, so later packs can find it as their parent.
			if(dataTypeNode == null){
				dataTypeNode = getDataTypeNodeNew(pack);
				datatypeNodeMap.put(pack.getString("datatype.number"), dataTypeNode);
				
				root.addChild(dataTypeNode);
				nodeIds.add(dataTypeNode.getId());
			}
			
			// The pack node stores the type node's id as its parent id. The loop below finds that
			// parent by scanning nodeIds.
			packNode = getPackNode(pack,dataTypeNode.getId());
			
			
			if(!nodeIds.contains(packNode.getId())){
				for (String currentNode : nodeIds) {
					if (Objects.equal(currentNode, packNode.getParentid())) {
						// The parent is fetched from the root by id, and the pack is appended to
						// the child list that getDataTypeNodeNew created empty.
						root.getTreeNode(currentNode,5).getChildren().add(packNode);
						nodeIds.add(packNode.getId());
						break;
					}
				}
			}
		}
		
		return root;

	}
	/**
	 * 数据类型树节点
	 * 
	 */
	private static TreeNode getDataTypeNodeNew(DynamicObject pack) {
		
		if(pack == null) {
			throw new NullPointerException("bgtask pack object is null.");
		}
		
		// Copies datatype.id, datatype.name and datatype.number into keys id, name and number. The
		// node id is therefore the data-type id as text, and its text is the data-type name.
		Map<String, Object> nodeMap = new HashMap<>(CAPACITY);
		int paramLength = commonNodeKeys.length ;
		
		for(int i= 0; i <paramLength ; i++){
			String value = dataTypeValues[i];
			nodeMap.put(commonNodeKeys[i],pack.getString(value));
		}
		
			
		TreeNode node = new TreeNode();
		node.setId(String.valueOf(nodeMap.get("id")));
		node.setData(nodeMap);
		node.setText((String)nodeMap.get("name"));
		// Starts with an empty child list so getNewTree can append packs through getChildren().
		node.addChildren(new ArrayList<TreeNode>());
		
		return node;
	}
	
	/**
	 * Builds a leaf node for one pack. Its data map holds every packNodeParams path as a string,
	 * keyed by the path. The node id is the pack id as text, and parentId links it to its
	 * data-type node.
	 */
	private static TreeNode getPackNode(DynamicObject pack,String parentId){
		if(pack == null) {
			throw new NullPointerException("bgtask pack object is null.");
		}
		
		Map<String, Object> nodeMap = new HashMap<>(CAPACITY);
		
		int paramLength = packNodeParams.length ; 
		for(int i= 0; i < paramLength ; i++){
			nodeMap.put(packNodeParams[i],pack.getString(packNodeParams[i]));
		}
			
		TreeNode node = new TreeNode();
		node.setId(String.valueOf(nodeMap.get("id")));
		node.setData(nodeMap);
		node.setText((String)nodeMap.get("name"));
		node.setLeaf(true);
		
		node.setParentid(parentId);
		return node;
	}
	
	/**
	 * 非级次树
	 * @param taskPacks
	 * @return
	 */
	public static TreeNode getSelTree(DynamicObjectCollection taskPacks){
		// Flat alternative to getNewTree: each pack becomes a direct child of a blank root, in
		// input order. Each node's data holds id, name, number and description, with id stored as
		// a Long rather than as the strings used by getNewTree.
		TreeNode root = new TreeNode();
		if(taskPacks == null || taskPacks.isEmpty()){
			return root;
		}
		TreeNode node = null;
		Map<String, Object> data = null;
		for(DynamicObject pack : taskPacks){
			data = new HashMap<String, Object>();
			data.put("id", pack.getLong("id"));
			data.put("name", pack.getString("name"));
			data.put("number", pack.getString("number"));
			data.put("description", pack.getString("description"));
			
			node = new TreeNode();
			node.setId(String.valueOf(pack.getLong("id")));
			node.setData(data);
			node.setText(pack.getString("name"));
			root.addChild(node);
		}
		return root;
	}
	
	/**
	 * Deletes a pack and the data attached to it, in one new transaction: rows in
	 * eb_taskdispatchsave, the pack's tasks in eb_task, the pack row, then its member-quote
	 * references. Returns true only when every step ran. Null, 0 or an id with no pack returns
	 * false without writing anything. Any exception rolls back and returns false rather than
	 * propagating.
	 */
	public static boolean delete(Long taskPackId){
		boolean re = false;
		if(taskPackId == null || taskPackId == 0l){
			return re;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "=", taskPackId));
		if(!QueryServiceHelper.exists("eb_tasklist", builder.toArrays())){
			return re;
		}
		// Every delete below runs inside this transaction named eb_deleteTaskPack; close in
		// finally ends it on both paths.
		TXHandle tx = TX.requiresNew("eb_deleteTaskPack");
			
		try{
			
			//删除分配安排
			DeleteServiceHelper.delete("eb_taskdispatchsave", new QFilter[]{new QFilter("task", "=", taskPackId)});
			
			// 删除任务包下的 子任务
			builder.clear();
			// The builder is cleared before each delete so it carries only that delete's filter.
			// Without the clear, the earlier id filter would be ANDed in as well.
			builder.add(new QFilter("tasklist", "=", taskPackId));
			DeleteServiceHelper.delete("eb_task", builder.toArrays()); 
			
			// 删除任务包
			builder.clear();
			builder.add(new QFilter("id", "=", taskPackId));
			DeleteServiceHelper.delete("eb_tasklist", builder.toArrays());
			
			//删除选人器
			deleteMemberQuote(taskPackId);
			
			re = true;
		}catch(Exception e){
			// The rollback mark plus close in finally discard all four deletes together; re stays
			// false.
			tx.markRollback();
		}finally {
			tx.close();
		}
		
		return re;
	}
	
	/**
	 * Asks MemberQuoteService in the epm/eb app, through DispatchServiceHelper, to delete
	 * task-list-type references for this one pack id. Ids that IDUtils.isNull reports as null are
	 * skipped.
	 */
	private static void  deleteMemberQuote(Long taskPackId){
		if(IDUtils.isNull(taskPackId)){
			return;
		}
		
		Set<Long> resourceIds = new HashSet<>();
		resourceIds.add(taskPackId);
		
		DispatchServiceHelper.invokeBizService(
				"epm",
				"eb",
				"MemberQuoteService", 
				"delete", 
				new Object[]{MemberQuoteResourceEnum.TaskList.getType(), resourceIds});
		
	}
	
	/**
	 * 执行任务分配
	 * @param view
	 * @param modelId
	 * @param taskPackIds
	 * @param selOrgs
	 */
	public static void distribution(IFormView view, Long modelId, Long[] taskPackIds,
			List<Object[]> selOrgs) {
		
		// Null or empty pack ids or org selections do nothing. Each selOrgs entry is read as [0]
		// org id and [1] range value.
		if(taskPackIds == null || taskPackIds.length ==  0 || selOrgs == null || selOrgs.isEmpty()){
			return;
		}
		List<DynamicObject> addnew = new ArrayList<>();
		List<DynamicObject> update = new ArrayList<>();
		DynamicObject distOrg = null;
		String key = null;
		Map<String, DynamicObject> distMap = new HashMap<String, DynamicObject>(16);
		//获取当前的所有分配记录并排好
		Set<Long> taskPackSet = new HashSet<>();
		// Existing eb_taskorg rows for these packs are indexed by task_org. For example, pack 7
		// with org 42 gives key 7_42, so each pack/org pair below either updates its row or
		// creates one.
		taskPackSet.addAll(Arrays.asList(taskPackIds));
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("task", "in", taskPackSet));
		DynamicObject[] disted = BusinessDataServiceHelper.load("eb_taskorg", 
				"id, task, distorg, rangevalue, creater, createdate, modifier, modifydate", builder.toArrays());
		if (disted != null) {
			for (DynamicObject _disted : disted) {
				key = _disted.getLong("task.id") + "_" + _disted.getLong("distorg.id");
				distMap.put(key, _disted);
			}
		}
		
		// One timestamp and one user are used for every row written by this call.
		Timestamp date = new Timestamp(System.currentTimeMillis());
		Long userId = UserUtils.getUserId();
		//循环，判断原来有无记录，有则修改，无则新建
		for (Long taskPackId : taskPackIds) {
			for (Object[] selOrg : selOrgs) {
				// selOrg[0] is concatenated as it is, so it must print the same digits as the
				// loaded distorg id to match. A Long 42 gives 7_42 and finds the existing row.
				key = taskPackId + "_" + selOrg[0];
				DynamicObject value = distMap.get(key);
				// An existing pair only gets the new range value and modifier stamp; its creator
				// and creation date are kept.
				if (value != null) {
					distOrg = value;
					distOrg.set("rangevalue", selOrg[1]);
					distOrg.set("modifier", userId);
					distOrg.set("modifydate", date);
					update.add(distOrg);
				} else {
					distOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_taskorg"));
					distOrg.set("task", taskPackId);
					distOrg.set("distorg", selOrg[0]);
					distOrg.set("creater", userId);
					distOrg.set("createdate", date);
					distOrg.set("rangevalue", selOrg[1]);
					distOrg.set("modifier", userId);
					distOrg.set("modifydate", date);	
					addnew.add(distOrg);
				}
			}
		}

		// 最后检查，是否选择的组织，都维护了执行人
		Map<Long, DynamicObject> orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, selOrgs);
		// Also returns without saving when no org units resolve, because beforeCheck returns false
		// for an empty map.
		if (!beforeCheck(view, orgUnitMap)) {
			return;
		}
		
		// Assignment rows and execution records share one new transaction. Any failure rolls both
		// back and is rethrown to the caller.
		TXHandle tx = TX.requiresNew("eb_saveTaskDist");
		try {
			// The resolved orgUnitMap is passed on so distributionProcess does not resolve the
			// orgs again. The null templateIds argument keeps every template.
			distribution(addnew.toArray(new DynamicObject[addnew.size()]), 
					update.toArray(new DynamicObject[update.size()]));
			
			//分配时即时生成任务执行记录
			distributionProcess(modelId, taskPackIds, selOrgs, orgUnitMap, null);
			
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	/**
	 * 验证执行人
	 * 
	 * @return
	 */
	private static boolean beforeCheck(IFormView view, Map<Long, DynamicObject> orgUnitMap) {
		// Returns false for a null or empty org map without showing a message. Otherwise it checks
		// every org unit rather than stopping at the first. It calls showTipNotification for each
		// unit whose executor is 0 and returns false if any unit lacked one.
		boolean re = true;
		if (orgUnitMap == null || orgUnitMap.isEmpty()) {
			return false;
		}
		for (DynamicObject orgUnit : orgUnitMap.values()) {
			if (orgUnit.getLong("executor") == 0) {
				view.showTipNotification(ResManager.loadResFormat("不能分配任务，请维护组织(%1 %2)的执行人", "BgTaskPackServiceHelper_0", "epm-eb-common",
						new Object[] { orgUnit.getString("number"), orgUnit.getString("name") }));
				re = false;
			}
		}

		return re;
	}

	/**
	 * Saves new rows and changed rows as two separate batches. Null or empty arrays are skipped,
	 * so no empty save is issued.
	 */
	private static void distribution(DynamicObject[] addnew, DynamicObject[] update) {
		if (addnew != null && addnew.length > 0) {
			SaveServiceHelper.save(addnew);
		}
		if (update != null && update.length > 0) {
			SaveServiceHelper.save(update);
		}
	}

	/**
	 * 生成执行任务
	 * 
	 * @param modelId
	 * @param taskPackIds
	 * @param selOrgs
	 * @param orgUnitMap
	 * @param templateIds
	 */
	public static void distributionProcess(Long modelId, Long[] taskPackIds, List<Object[]> selOrgs, Map<Long, DynamicObject> orgUnitMap, Set<Long> templateIds) {
		// Creates the missing eb_taskprocess rows: each task of the given packs, crossed with each
		// selected org unit, for each kept template. A null templateIds keeps all templates;
		// otherwise only the listed ids are used. Existing rows are never changed, and only absent
		// task_org_template keys are added. No transaction is opened here.
		if (modelId == null || modelId == 0l || taskPackIds == null || taskPackIds.length == 0 || selOrgs == null || selOrgs.isEmpty()) {
			return;
		}
		
		//找到所有的有分配的任务 
		DynamicObjectCollection processs = new DynamicObjectCollection();
		DynamicObject process = null;
		Set<Long> taskIds = new HashSet<Long>();
		Set<Long> tempalteIds = null;
		String key = null;
		Map<String, DynamicObject> processMap = new HashMap<String, DynamicObject>();
		Map<Long, Set<Long>> templateMap = new HashMap<Long, Set<Long>>();
		//获取任务包下的所有任务
		QFBuilder builder = new QFBuilder();
		
		// The loop below treats each returned row as one task/template pair, collecting several
		// template ids under one task id.
		builder.add(new QFilter("tasklist", "in", taskPackIds));
		DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task",
				"id, tasklist, number, name, description, begintime, time, deadline, entryentity.templateid, entryentity.templatetype, entryentity.seq",
				builder.toArrays()); // 获取所有的任务及其分配信息

		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		for (DynamicObject task : tasks) {
			taskIds.add(task.getLong("id"));
			Long templateId = task.getLong("entryentity.templateid");
			// Template id 0 marks an entry row without a template, and such rows are skipped. If
			// no task keeps any template, the call ends without generating anything.
			if (templateId != 0) {
				//可以过滤模板
				if(templateIds == null || templateIds.contains(templateId)){
					tempalteIds = templateMap.get(task.getLong("id"));
					if (tempalteIds == null) {
						tempalteIds = new HashSet<Long>();
						templateMap.put(task.getLong("id"), tempalteIds);
					}
					tempalteIds.add(templateId);
				}
			}
		}
		
		if(templateMap.isEmpty()){
			return;
		}

		// 获取现有的子业务
		builder.clear();
		builder.add(new QFilter("task", "in", taskIds));
		// Existing execution rows are keyed task_org_template, for example 11_42_900. Rows missing
		// task, org or template stay out of the map and so never block a new record.
		DynamicObject[] exists = BusinessDataServiceHelper.load("eb_taskprocess", "id, task, org,templatetype, template, executor, assigner, state, creater, createdate, modifier, modifydate", builder.toArrays());
		if (exists != null && exists.length > 0) {
			for (int i = 0, in = exists.length; i < in; i++) {
				process = exists[i];
				if (process.get("task") != null && process.get("org") != null && process.get("template") != null) {
					key = process.getLong("task.id") + "_" + process.getLong("org.id") + "_" + process.getLong("template.id");
					processMap.put(key, process);
				}
			}
		}
		// distribution passes its map in. Callers that pass null have the org units resolved here,
		// and an empty result ends the call.
		if(orgUnitMap == null){
			orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, selOrgs);
		}
		if (orgUnitMap == null || orgUnitMap.isEmpty()) {
			return;
		}
		Date date = new Date();
		Long userId = UserUtils.getUserId();
		//循环所有任务，循环所有组织
		for (DynamicObject task : tasks) {
			// The template filter collected above is applied in this loop; every kept task row is
			// combined with every org unit.
			if (!templateMap.getOrDefault(task.getLong("id"), Collections.emptySet()).contains(task.getLong("entryentity.templateid"))) {
				continue;
			}
			for (DynamicObject org : orgUnitMap.values()) {
				//任务id,组织id,模板id
				key = task.getLong("id") + "_" + org.getLong("id") + "_" + task.getLong("entryentity.templateid");
				//如果不存在，则要新加
				if (!processMap.containsKey(key)) {
					process = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
					process.set("task", task.getLong("id"));
					process.set("org", org.getLong("id"));
					
					// Template types "1" and "4" store the name eb_templateentity; any other
					// value, including null, stores bcm_templateentity.
					String string = 
							("1".equals(task.getString("entryentity.templatetype"))
							|| "4".equals(task.getString("entryentity.templatetype"))) ? "eb_templateentity"
									: "bcm_templateentity";
					
					process.set("templatetype", string);
					process.set("template", task.getLong("entryentity.templateid"));
					process.set("tempseq", task.getInt("entryentity.seq"));
					// 没有执行人的组织不生成执行记录
					if(org.get("executor") == null || org.getLong("executor") == 0){
						continue;
					}
					// The org's executor is also recorded as the assigner.
					process.set("executor", org.getLong("executor"));  
					process.set("assigner", org.getLong("executor"));
					// A non-zero owner becomes the record's single supervisor line.
					if (org.getLong("owner") != 0) {
						DynamicObjectCollection col = process.getDynamicObjectCollection("entryentity");
						DynamicObject sup = new DynamicObject(col.getDynamicObjectType());
						sup.set("supervisor", org.getLong("owner"));
						col.add(sup);
					}
					
					 process.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
					 process.set("creater", userId);
					 process.set("createdate", date);
					 process.set("modifier", userId);
					 process.set("modifydate", date);
					processs.add(process);
				}
			}
		}
		
		// All new rows are written in a single save call at the end.
		if(!processs.isEmpty()){
			SaveServiceHelper.save(processs.toArray(new DynamicObject[processs.size()]));
		}
	}
	
	/**
	 * 反分配
	 * @param view
	 * @param modelId
	 * @param taskPackIds
	 * @param distOrgIds
	 */
	public static void unDistOrg(IFormView view, Long modelId, Set<Long> taskPackIds, Object[] distOrgIds){
		// distOrgIds are eb_taskorg row ids to remove. Each pack's rows are split into the
		// selected rows (taskSelOrgs) and the remaining rows (taskAllOrgs), both as [org, range
		// value] pairs. If any execution record for a selected org is underway or completed, a tip
		// is shown and nothing is deleted. Otherwise, execution records are removed only for orgs
		// that no remaining row of the same pack still covers, and then the selected assignment
		// rows are deleted.
		if(view == null || modelId == null || modelId == 0l || taskPackIds == null || taskPackIds.isEmpty()
				 || distOrgIds == null || distOrgIds.length == 0){
			return;
		}
		boolean check = true;
		Long taskPackId = 0l;
		Map<Long, List<Object[]>> taskSelOrgs = new HashMap<>();
		Map<Long, List<Object[]>> taskAllOrgs = new HashMap<>();
		List<Object[]> selOrgs = null;
		List<Object[]> allOrgs = null;
		Set<Long> distIds = new HashSet<>(16);
		Map<Long, Map<Long, DynamicObject>> taskOrgMap = new HashMap<>();
		Map<Long, DynamicObject> delOrgMap = null;
		Map<Long, DynamicObject> existOrgMap = null;
		Map<Long, Set<Long>> taskMap = new HashMap<>();
		Set<Long> taskIds = null;
		DataSet ds = null;
		Row row = null;
		for(int i = 0, in = distOrgIds.length; i < in; i++){
			// Every element must be a Long instance; the cast fails for any other type.
			distIds.add((Long)distOrgIds[i]);
		}
		
		// A failure marks the transaction for rollback before it closes.
		TXHandle tx = TX.requiresNew("eb_deleteTaskDist");
		try{
		try{
			//获取所有的分配
			QFilter filter = new QFilter("task", "in", taskPackIds);
			// Reads all assignment rows of the packs. A row whose id was chosen goes into its
			// pack's selected list, and any other row into that pack's remaining list.
			ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskorg", "id, task, distorg, rangevalue", filter.toArray(), null);
			if(ds != null){
				while(ds.hasNext()){
					row = ds.next();
					if(distIds.contains(row.getLong("id"))){
						selOrgs = taskSelOrgs.get(row.getLong("task"));
						if(selOrgs == null){
							selOrgs = new ArrayList<>();
							taskSelOrgs.put(row.getLong("task"), selOrgs);
						}
						selOrgs.add(new Object[]{row.getLong("distorg"), row.getString("rangevalue")});
						continue;
					}
					allOrgs = taskAllOrgs.get(row.getLong("task"));
					if(allOrgs == null){
						allOrgs = new ArrayList<>();
						taskAllOrgs.put(row.getLong("task"), allOrgs);
					}
					allOrgs.add(new Object[]{row.getLong("distorg"), row.getString("rangevalue")});
				}
				ds.close();
			}
			//检查是否能够删除
			Map.Entry<Long, List<Object[]>> entry = null;
			// Checks pack by pack and stops at the first pack that has an underway or completed
			// record, leaving check false.
			Iterator<Map.Entry<Long, List<Object[]>>> iter = taskSelOrgs.entrySet().iterator();
			while(iter.hasNext()){
				entry = iter.next();
				taskPackId = entry.getKey();
				selOrgs = entry.getValue();
				taskIds = taskMap.get(taskPackId);
				if(taskIds == null){
					taskIds = new HashSet<>();
					taskMap.put(taskPackId, taskIds);
				}
				// The pack's task ids are cached in taskMap for the deletion pass below.
				ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_task", "id", 
						new QFilter("tasklist", "=", taskPackId).toArray(), null);
				if(ds != null){
					while(ds.hasNext()){
						row = ds.next();
						taskIds.add(row.getLong("id"));
					}
					ds.close();
				}
				//获取当前要删除的所有组织
				delOrgMap = OrgMemberUtils.getSelectOrgUnits(modelId, selOrgs);
				taskOrgMap.put(taskPackId, delOrgMap);
				
				//检验是否能够删除
				Set<String> states = new HashSet<>();
				states.add(BgTaskStateEnum.UNDERWAY.getNumber());
				states.add(BgTaskStateEnum.COMPLETED.getNumber());
				QFBuilder builder = new QFBuilder();
				builder.add(new QFilter("task", "in", taskIds));
				builder.add(new QFilter("org", "in", delOrgMap.keySet()));
				builder.add(new QFilter("state", "in", states));
				// A single fetched row is enough to show that a blocking record exists.
				ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskprocess", "id", builder.toArrays(), null, 1);
				if(ds != null && ds.hasNext()){
					check = false;
					view.showTipNotification(ResManager.loadKDString("当前选择的任务分配记录已经执行，不能再反分配", "BgTaskPackServiceHelper_2", "epm-eb-common"));
					break;
				}
			}
			if(check){
				//删除执行任务
				QFBuilder builder = new QFBuilder();
				Iterator<Map.Entry<Long, List<Object[]>>> iter1 = taskSelOrgs.entrySet().iterator();
				while(iter1.hasNext()){
					entry = iter1.next();
					taskPackId = entry.getKey();
					selOrgs = entry.getValue();
					delOrgMap = taskOrgMap.get(taskPackId);
					// Orgs that a remaining row of the same pack still resolves to keep their
					// records. For example, selected rows resolving to orgs 1 and 2, with a
					// remaining row resolving to org 2, delete records for org 1 only.
					existOrgMap = OrgMemberUtils.getSelectOrgUnits(modelId, taskAllOrgs.get(taskPackId));
					for(Long orgId : existOrgMap.keySet()){
						delOrgMap.remove(orgId);
					}
					if(delOrgMap.isEmpty()){
						continue; //避免不必要的验证
					}
					List<Long> delDistIds = new ArrayList<Long>();
					builder.clear();
					builder.add(new QFilter("task", "in", taskMap.get(taskPackId)));
					builder.add(new QFilter("org", "in", delOrgMap.keySet()));
					// Collects the ids of the pack's execution records for the orgs left in
					// delOrgMap, then deletes them by id.
					ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskprocess", "id", builder.toArrays(), null);
					if(ds != null){
						while(ds.hasNext()){
							row = ds.next();
							delDistIds.add(row.getLong("id"));
						}
						ds.close();
					};
					DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_taskprocess"), delDistIds.toArray());
				}
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}
		
		// Assignment rows are deleted only after the execution-record pass and only when the check
		// passed. A failed check leaves both tables as they were.
		if(check){
			//删除分配记录
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_taskorg"), distOrgIds);
		}
		}catch (Exception e) {
			tx.markRollback();
			throw e;
		}finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	
	/**
	 * 生成执行任务
	 * 
	 * @param modelId
	 * @param taskDistMap org_id + "_" + task_id >>> (executorIds, supervisorIds)
	 * @param assignerId
	 */
	public static void distributionProcessNew(Long modelId, Map<String, Pair<Set<Long>, Set<Long>>> taskDistMap, Long assignerId) {
		// Brings one assigner's execution records in line with taskDistMap. Its keys are org_task
		// (org first, the reverse of the distributionProcess keys), and its values pair executor
		// ids with supervisor ids. For each key, template and executor it adds a missing record or
		// rewrites supervisors that differ. It also deletes this assigner's records whose executor
		// is no longer listed. A null or zero argument, or an empty map, does nothing.
		if (modelId == null || modelId == 0l || taskDistMap == null || taskDistMap.isEmpty() || assignerId == null || assignerId == 0l) {
			return;
		}
		
		Set<Long> orgUnitIds = new HashSet<Long>();
		Set<Long> taskIds = new HashSet<Long>();
		Set<Long> ownerIds = new HashSet<Long>();
		Set<Long> supervisorIds = null;
		Long orgId = null;
		Long taskId = null;
		
		String key = null;
		String[] tmpStrs = null;
		
		Map.Entry<String, Pair<Set<Long>, Set<Long>>> entry = null;
		for(Iterator<Map.Entry<String, Pair<Set<Long>, Set<Long>>>> iter = taskDistMap.entrySet().iterator(); iter.hasNext();) {
			entry = iter.next();
			
			// Keys that do not split into exactly two parts are skipped here and in the second
			// pass. A non-numeric part throws NumberFormatException.
			tmpStrs = entry.getKey().split("_");
			if(tmpStrs != null && tmpStrs.length == 2) {
				orgUnitIds.add(Long.valueOf(tmpStrs[0]));
				taskIds.add(Long.valueOf(tmpStrs[1]));
			}
			
			if(entry.getValue() != null) {
				ownerIds.addAll(entry.getValue().getKey());
			}
		}
		
		//找到所有的有分配的任务 
		Map<Long, Map<Long, Integer>> taskTemMap = new HashMap<>();
		Map<Long, String> templateId2templatetype = new HashMap<>();
		Map<Long, Integer> templateIdAndSeq = null;
		
		Map<String, DynamicObject> taskProcMap = new HashMap<String, DynamicObject>();
		DynamicObject taskProc = null;
		Set<Long> delProces = new HashSet<>();
		DynamicObjectCollection newProcs = new DynamicObjectCollection(), modifiedProcs = new DynamicObjectCollection();
		DynamicObject process = null;

		Date date = new Date();
		
		//获取所有需要分配的任务
		QFBuilder builder = new QFBuilder();
		
		builder.add(new QFilter("id", "in", taskIds));
		// Each row is one task/template pair. taskTemMap collects template id to sequence per
		// task, and templateId2templatetype applies the same "1"/"4" type rule as
		// distributionProcess. Rows without a template id are ignored.
		try(DataSet ds = QueryServiceHelper.queryDataSet("distributionProcess", "eb_task",
				"id, entryentity.templateid,entryentity.templatetype,entryentity.seq",
				builder.toArrays(), null);) {
			if(ds != null) {
				Collection<Map<String, Object>> tasks = CommonServiceHelper.transDataSet(ds);
				for(Map<String, Object> task: tasks) {
					if(task.get("entryentity.templateid") == null) {
						continue;
					}
					templateIdAndSeq = taskTemMap.get(task.get("id"));
					if(templateIdAndSeq == null) {
						templateIdAndSeq = new HashMap<>();
						taskTemMap.put((Long) task.get("id"), templateIdAndSeq);
					}
					// The template id is parsed from its text, so whatever numeric type the row
					// holds becomes a Long key.
					templateIdAndSeq.put(Long.parseLong(task.get("entryentity.templateid").toString()), (Integer) task.get("entryentity.seq"));

					String templatetype = (task.get("entryentity.templatetype").equals("1")
							|| task.get("entryentity.templatetype").equals("4")) ? "eb_templateentity"
							: "bcm_templateentity";
					templateId2templatetype.put(Long.parseLong(task.get("entryentity.templateid").toString()), templatetype);
				}
			}
		}
		
		// 获取现有的子业务
		builder.clear();
		// Only this assigner's records on the affected tasks and orgs are loaded, so records of
		// other assigners are never updated or deleted here.
		builder.add(new QFilter("task", "in", taskIds));
		builder.add(new QFilter("org", "in", orgUnitIds));
		builder.add(new QFilter("assigner", "=", assignerId));

		// Key: 组织ID_任务ID_模板ID_执行人ID， Value: ORG视图ID
		Map<String, Long>  orgViewMap = new HashMap<>(16);

		DynamicObject[] taskProcesses = BusinessDataServiceHelper.load("eb_taskprocess",
				"id, task, org, template, templatetype, executor, assigner, state, tempseq, entryentity.supervisor, modifier, modifydate, orgview",
				builder.toArrays(), null);
		if (taskProcesses != null) {
			for (DynamicObject task : taskProcesses) {
				// Loaded records are keyed org_task_template_executor, for example 42_11_900_5.
				key = task.getString("org.id") + "_" + task.getString("task.id") + "_" + task.getString("template.id") + "_" + task.getString("executor.id");
				taskProcMap.put(key, task);

				// ORG视图ID 记录，便于后续新增行数据存储
				orgViewMap.put(key, task.getLong("orgview.id"));

				// 标识需要删除的记录
				key = task.getString("org.id") + "_" + task.getString("task.id");
				// A loaded record whose org_task key is in taskDistMap, but whose executor is not
				// among that key's executors, is marked for deletion. For example, executors {5,
				// 6} drop a record for executor 7.
				if (taskDistMap.get(key) != null) {
					Set<Long> _ownerIds = taskDistMap.get(key).getKey();
					if (!_ownerIds.contains(task.getLong("executor.id"))) {
						delProces.add(task.getLong("id"));
					}
				}

			}
		}
		
		for(Iterator<Map.Entry<String, Pair<Set<Long>, Set<Long>>>> iter = taskDistMap.entrySet().iterator(); iter.hasNext();) {
			entry = iter.next();
			tmpStrs = entry.getKey().split("_");
			if(tmpStrs != null && tmpStrs.length == 2) {
				orgId = Long.valueOf(tmpStrs[0]);
				taskId = Long.valueOf(tmpStrs[1]);
				
				// A task without template rows has no entry here, which skips the key, as does an
				// empty executor set.
				templateIdAndSeq = taskTemMap.get(taskId);
				
				ownerIds = entry.getValue().getKey();
				supervisorIds = entry.getValue().getValue();
				if(orgId == null || taskId == null || templateIdAndSeq == null || templateIdAndSeq.isEmpty() || ownerIds == null ||  ownerIds.isEmpty()) {
					continue;
				}
				
				for(Map.Entry<Long, Integer> tempEntry : templateIdAndSeq.entrySet()) {
					Long templateId = tempEntry.getKey();
					
					for(Long ownerId : ownerIds) {
						key = orgId + "_" + taskId + "_" + templateId + "_" + ownerId;
						//如果不存在，则要新加
						if (!taskProcMap.containsKey(key)) {
							// Putting null under the new key makes any repeat of the same
							// org/task/template/executor in this call fall into the update branch
							// instead of creating a duplicate.
							taskProcMap.put(key, null);
							process = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
							process.set("task", taskId);
							process.set("org", orgId);
							process.set("template", templateId);
							process.set("tempseq", tempEntry.getValue());
							
							process.set("templatetype",  templateId2templatetype.get(templateId));

							process.set("executor", ownerId);
							
							// Each requested supervisor id becomes one supervisor line on the new
							// record.
							if(supervisorIds != null && !supervisorIds.isEmpty()) {
								DynamicObjectCollection col = process.getDynamicObjectCollection("entryentity");
								
								supervisorIds.forEach(e ->{
									DynamicObject sup = new DynamicObject(col.getDynamicObjectType());
									sup.set("supervisor", e); 
									col.add(sup);
								});
								 
							}
							process.set("assigner", assignerId);
							process.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
							process.set("creater", assignerId);
							process.set("createdate", date);
							process.set("modifier", assignerId);
							process.set("modifydate", date);

							// 获取视图ID，并存储
							String orgViewKey = orgId + "_" + taskId + "_" + templateId + "_" + assignerId;
							process.set("orgview", orgViewMap.get(orgViewKey));

							newProcs.add(process);
						}else {
							// For an existing record, supervisor lines are compared with the
							// requested set first by count and then by whether each line's id is
							// in the set. Any difference clears and refills the lines and queues
							// the record for saving.
							taskProc = taskProcMap.get(key);
							
							DynamicObjectCollection sups = (DynamicObjectCollection) taskProc.get("entryentity");

							boolean diff = false;
							if(supervisorIds == null || (sups == null || supervisorIds.size() != sups.size())) {	
								diff = true;
							}else {
								boolean allContains = true;
								
								for(DynamicObject d: sups) {
									if(!supervisorIds.contains(d.getLong("id"))) {
										allContains = false;
										break;
									}
								}
								
								if(!allContains) {
									diff = true;
								}
							}
							 
							// When the record has no supervisor collection, nothing is changed
							// even if diff is true.
							if(diff && sups != null) {
								//更新校核人
								sups.clear();
								if(supervisorIds != null && !supervisorIds.isEmpty()) {
									supervisorIds.forEach(e ->{
										DynamicObject sup = new DynamicObject(sups.getDynamicObjectType());
										sup.set("supervisor", e); 
										sups.add(sup);
									});
								}
								taskProc.set("modifier", assignerId);
								taskProc.set("modifydate", date);
								modifiedProcs.add(taskProc);
							}
						}
					}
				}
			}
		}
		
		// Nothing queued means no transaction is opened.
		if(newProcs.isEmpty() && delProces.isEmpty() && modifiedProcs.isEmpty()) {
			return;
		}  
		
		// Inserts, supervisor updates and deletions run in one new transaction. Any failure rolls
		// all of them back and is rethrown.
		TXHandle tx = TX.requiresNew("eb_saveTaskProcess");
		try {
			
			if(!newProcs.isEmpty()) {
				SaveServiceHelper.save(newProcs.toArray(new DynamicObject[newProcs.size()]));
			}  
			
			if(!modifiedProcs.isEmpty()) {
				SaveServiceHelper.save(modifiedProcs.toArray(new DynamicObject[modifiedProcs.size()]));
			}
			
			if(!delProces.isEmpty()) {
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_taskprocess"), delProces.toArray(new Object[delProces.size()]));
			}
			
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	/**
	 * 反分配任务
	 * @param view
	 * @param modelId
	 * @param subTaskIds
	 * @param distOrgIds
	 */
	public static void unDistOrgTask(IFormView view, Long modelId, Set<Long> subTaskIds, List<Long> distOrgIds){
		// Removes execution records, and their template-type attachments, for the given subtasks.
		// Only orgs behind eb_taskorg rows of those subtasks whose distorg is in distOrgIds are
		// affected; these are org ids, not the row ids used by unDistOrg. If any matching record
		// is underway or completed, nothing is deleted and, unlike unDistOrg, no tip is shown.
		// Null subTaskIds or distOrgIds throw NullPointerException.
		if(view == null || modelId == null || modelId == 0l || subTaskIds.isEmpty()
				 || distOrgIds.isEmpty()){
			return;
		}
		boolean check = true;
		List<Object[]> selOrgs =  new ArrayList<Object[]>(10);
		Set<Long> distIds = new HashSet<Long>(distOrgIds);
		Map<Long, DynamicObject> delOrgMap = null;
		DataSet ds = null;
		Row row = null;
		// 只删除任务执行记录，任务分配记录不在此处删除
		try(TXHandle tx = TX.requiresNew("eb_deleteTaskDist")){
		try{
			//获取所有的分配
			QFilter filter = new QFilter("taskid", "in", subTaskIds);
			ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskorg", "id, taskid, distorg, rangevalue", filter.toArray(), null);
			if(ds != null){
				while(ds.hasNext()){
					row = ds.next();
					// Matching is on the distorg column, so each listed org adds its range value
					// from every row of these subtasks that names it.
					if(distIds.contains(row.getLong("distorg"))){
						selOrgs.add(new Object[]{row.getLong("distorg"), row.getString("rangevalue")});
					}
				}
				ds.close();
			}
			
			//获取当前要删除的所有组织
			delOrgMap = OrgMemberUtils.getSelectOrgUnits(modelId, selOrgs);
			
			//检验是否能够删除
			Set<String> states = new HashSet<>();
			states.add(BgTaskStateEnum.UNDERWAY.getNumber());
			states.add(BgTaskStateEnum.COMPLETED.getNumber());
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("task", "in", subTaskIds));
			builder.add(new QFilter("org", "in", delOrgMap.keySet()));
			builder.add(new QFilter("state", "in", states));
			// A single fetched row is enough to show that a blocking record exists.
			ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskprocess", "id", builder.toArrays(), null, 1);
			if(ds != null && ds.hasNext()){
				check = false;
			}

			if (check) {
				if (!delOrgMap.isEmpty()) {
					// 删除执行任务
					List<Long> delDistIds = new ArrayList<>(10);
					QFBuilder taskProcessBuilder = new QFBuilder();
					taskProcessBuilder.add(new QFilter("task", "in", subTaskIds));
					taskProcessBuilder.add(new QFilter("org", "in", delOrgMap.keySet()));
					ds = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskprocess", "id", taskProcessBuilder.toArrays(), null);
					if(ds != null){
						while(ds.hasNext()){
							row = ds.next();
							delDistIds.add(row.getLong("id"));
						}
						ds.close();
					}

					DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_taskprocess"), delDistIds.toArray());

					List<QFilter> delFilters = new ArrayList<>(10);
					// Attachments of type TEMPLATE linked to the deleted records through taskproid
					// are removed inside the same transaction.
					delFilters.add(new QFilter("taskproid", "in", delDistIds));
					delFilters.add(new QFilter("type", "=", AttachementTypeEnum.TEMPLATE.getValue()));
					DeleteServiceHelper.delete("eb_reportattachment", delFilters.toArray(new QFilter[0]));
				}
			}

		}finally {
			if (ds != null) {
				ds.close();
			}
		}
		}
	}
	
	/**
	 * Returns true when the pack has at least one eb_taskorg row, reading at most one row. Returns
	 * false for null or 0.
	 */
	public static boolean checkDistribution(Long taskPackId) {
		boolean re = false;
		if(taskPackId == null || taskPackId == 0l){
			return re;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("task", "=", taskPackId));
		try (DataSet ds = QueryServiceHelper.queryDataSet("checkDistribution", "eb_taskorg", "id",
				builder.toArrays(), null, 1)) {
			if(ds != null && ds.hasNext()) {
				re = true;
			}
		}
		return re;
	}

	/**
	 * 分配任务生成任务执行记录
	 * @param modelId
	 * @param taskIds
	 * @param selOrgs
	 * @param orgUnitMap
	 * @param templateIds
	 * @param disOrgData 执行人集合
	 */
	public static void distributionTaskProcess(Long modelId, Set<Long> taskIds, List<Object[]> selOrgs
		, Map<Long, DynamicObject> orgUnitMap, Set<Long> templateIds, Map<String, DynamicObject> disOrgData) {
		// Works like distributionProcess but takes task ids directly and reads executors, org view
		// and supervisors from disOrgData, keyed task_org. New records get these from disOrgData
		// when their key is present, or otherwise from the org's executor and owner. Existing
		// task_org_template records are not recreated; each is passed to updateTaskProcess. Null
		// taskIds throws NullPointerException, and disOrgData must be non-null whenever a record
		// is new.
		if (modelId == null || modelId == 0l || taskIds.isEmpty()
				 || selOrgs == null || selOrgs.isEmpty()) {
			return;
		}

		//找到所有的有分配的任务
		DynamicObjectCollection saveProcesss = new DynamicObjectCollection();
		DynamicObject process = null;
		Set<Long> tempalteIds = new HashSet<Long>(16);
		String key = null;
		Map<String, DynamicObject> processMap = new HashMap<String, DynamicObject>();
		Map<Long, Set<Long>> templateMap = new HashMap<Long, Set<Long>>();

		//获取分配的任务包下的所有任务
		QFBuilder builder = new QFBuilder();

		DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task",
				"id, tasklist, number, name, description, begintime, time, deadline, "
				 + "entryentity.templateid, entryentity.templatetype, entryentity.seq",
				builder.add(new QFilter("id", "in", taskIds)).toArrays()); // 获取所有的任务及其分配信息

		if (CollectionUtils.isEmpty(tasks)) {
			return;
		}

		// Same template filtering as distributionProcess: template id 0 is skipped, and a non-null
		// templateIds keeps only the listed ids.
		for (DynamicObject task : tasks) {
			Long templateId = task.getLong("entryentity.templateid");
			if (templateId != 0) {
				//可以过滤模板
				if (templateIds == null || templateIds.contains(templateId)) {
					tempalteIds = templateMap.get(task.getLong("id"));
					if (tempalteIds == null) {
						tempalteIds = new HashSet<Long>();
						templateMap.put(task.getLong("id"), tempalteIds);
					}
					tempalteIds.add(templateId);
				}
			}
		}

		if (templateMap.isEmpty()) { // 没有维护报表模板，不生成任务执行记录
			return;
		}

		if (orgUnitMap == null) {
			orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, selOrgs);
		}

		// An empty org map ends the call before any query of existing records.
		if (orgUnitMap.isEmpty()) {
			return;
		}

		// 获取所有需要生成任务执行记录的ORG
		Set<Long> orgIdSet = orgUnitMap.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Set<Long> templateIdSet = new HashSet<>(16);
		for (Set<Long> set : templateMap.values()) {
			templateIdSet.addAll(set);
		}

		// 获取现有的子业务
		builder.clear();
		builder.add(new QFilter("task", "in", taskIds));
		builder.add(new QFilter("org", "in", orgIdSet));
		builder.add(new QFilter("template", "in", templateIdSet));

		// 根据条件查询已生成的任务执行记录，避免重复生成
		DynamicObjectCollection exists = QueryServiceHelper.query("eb_taskprocess",
				"id, task.id, org.id, template.id",
				builder.toArrays());

		if (exists != null && exists.size() > 0) {
			for (int i = 0, in = exists.size(); i < in; i++) {
				process = exists.get(i);
				if (!IDUtils.isEmptyLong(process.getLong("task.id"))
						&& !IDUtils.isEmptyLong(process.getLong("org.id"))
						&& !IDUtils.isEmptyLong(process.getLong("template.id"))) {
					key = process.getLong("task.id") + "_" + process.getLong("org.id") + "_"
							+ process.getLong("template.id");
					processMap.put(key, process);
				}
			}
		}

		Date date = new Date();
		Long userId = UserUtils.getUserId();

		for (DynamicObject task : tasks) {
			if (!templateMap.getOrDefault(task.getLong("id"), Collections.emptySet()).contains(task.getLong("entryentity.templateid"))) {
				continue;
			}
			for (DynamicObject org : orgUnitMap.values()) {
				// 任务id,组织id,模板id
				key = task.getLong("id") + "_" + org.getLong("id") + "_" + task.getLong("entryentity.templateid");
				// 任务+执行机构
				String mapKey = task.getLong("id") + "_" + org.getLong("id");
				if (!processMap.containsKey(key)) {
					process = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
					process.set("task", task.getLong("id"));
					process.set("org", org.getLong("id"));
					String string = ("1".equals(task.getString("entryentity.templatetype"))
							|| "4".equals(task.getString("entryentity.templatetype"))) ? "eb_templateentity"
									: "bcm_templateentity";
					process.set("templatetype", string);
					process.set("template", task.getLong("entryentity.templateid"));
					process.set("tempseq", task.getInt("entryentity.seq"));

					// 有分配数据时，按分配数据设置执行人、组织视图和校核人
					if (disOrgData.get(mapKey) != null) {
						DynamicObjectCollection disOrgDataExecutors = disOrgData.get(mapKey).getDynamicObjectCollection("executors");
						DynamicObjectCollection executors = process.getDynamicObjectCollection("executors");
						for (DynamicObject disOrgDataExecutor : disOrgDataExecutors) {
							DynamicObject object = executors.addNew();
							object.set("fbasedataid_id", disOrgDataExecutor.getLong("fbasedataid_id"));
						}
						process.set("orgview", disOrgData.get(mapKey).getString("distorgview"));

						DynamicObjectCollection dcs = (DynamicObjectCollection) disOrgData.get(mapKey).get("entryentity");
						if (dcs != null) {
							DynamicObjectCollection dynamicObjects = process.getDynamicObjectCollection("entryentity");
							for (DynamicObject dc : dcs) {
								DynamicObject d = new DynamicObject(dynamicObjects.getDynamicObjectType());
								d.set("supervisor", (Long) dc.get("supervisor"));
								dynamicObjects.add(d);
							}
							process.set("entryentity", dynamicObjects);
						}
					} else {
						// Without assignment data, the org's executor and owner become the single
						// executor and supervisor lines, even when either of them is 0.
						DynamicObjectCollection executors = process.getDynamicObjectCollection("executors");
						DynamicObject _executor = executors.addNew();
						_executor.set("fbasedataid_id", org.getLong("executor"));

						DynamicObjectCollection dynamicObjects = process.getDynamicObjectCollection("entryentity");
						DynamicObject d = new DynamicObject(dynamicObjects.getDynamicObjectType());
						d.set("supervisor", org.getLong("owner"));
						dynamicObjects.add(d);
						process.set("entryentity", dynamicObjects);
					}

					process.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
					process.set("creater", userId);
					process.set("createdate", date);
					process.set("modifier", userId);
					process.set("modifydate", date);
					saveProcesss.add(process);
				}
			}
		}

		// Every existing matching record with assignment data is updated: executors are filled in
		// only when the record has none, and supervisors are always replaced with the assignment data.
		if (exists != null && !exists.isEmpty()) {
			// 更新已有的任务执行记录
			// 规则：当已存在执行记录，执行人是未分配数据中的执行人，再加入，如果不是则不动
			// 所以现在处理的逻辑是，已存在相同执行组织的记录，做更新
			List<Long> idList = exists.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

			// 超出限制的ID列表，分批赋值查询条件
			int inMaxSize = HugeInConfig.inMaxSize();
			// Ids beyond the platform's IN-list limit are split into batches of that size. For
			// example, 2500 ids with a limit of 1000 give loads and saves of 1000, 1000 and 500.
			if (idList.size() > inMaxSize) {
				List<List<Long>> partition = Lists.partition(idList, inMaxSize);
				for (List<Long> ids : partition) {
					updateTaskProcess(disOrgData, builder, date, userId, ids);
				}
			} else {
				updateTaskProcess(disOrgData, builder, date, userId, idList);
			}
		}

		if (!saveProcesss.isEmpty()) {
			// The batch size comes from the orm_maxobjects system property, default 1000000.
			// Lists.partition keeps the order, and the last batch may be smaller.
			int maxObjects = Integer.parseInt(System.getProperty("orm_maxobjects", "1000000").trim());
			if (saveProcesss.size() > maxObjects) {
				List<List<DynamicObject>> partition = Lists.partition(saveProcesss, maxObjects);
				for (List<DynamicObject> dynamicObjects : partition) {
					SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
				}
			} else {
				SaveServiceHelper.save(saveProcesss.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Loads the given records and uses task_org, without the template, to find each record's
	 * assignment data; records with no entry are left as they were. Every loaded record, changed
	 * or not, is saved in one call. The shared builder is cleared and refilled, so any filters the
	 * caller had in it are lost.
	 */
	private static void updateTaskProcess(Map<String, DynamicObject> disOrgData, QFBuilder builder, Date date
			, Long userId, List<Long> ids) {

		if (disOrgData == null || builder == null || CollectionUtils.isEmpty(ids)) {
			return;
		}

		builder.clear();
		builder.add(new QFilter("id", "in", ids));

		DynamicObject[] processArr = BusinessDataServiceHelper.load("eb_taskprocess",
				"id, task, org, executors, modifier, modifydate,entryentity.supervisor", builder.toArrays());

		for (DynamicObject pro : processArr) {
			if (pro.get("task") != null && pro.get("org") != null) {
				String mapKey = pro.getLong("task.id") + "_" + pro.getLong("org.id");
				if (disOrgData.get(mapKey) == null) {
					continue;
				}
				pro.set("modifier", userId);
				pro.set("modifydate", date);

				DynamicObjectCollection executors = pro.getDynamicObjectCollection("executors");
				DynamicObjectCollection disExecutors = disOrgData.get(mapKey).getDynamicObjectCollection("executors");

				if (CollectionUtils.isEmpty(executors)) {
					for (DynamicObject disExecutor : disExecutors) { // 当未分配数据中的执行人，未生成执行记录，则：追加生成
						DynamicObject _executor = executors.addNew();
						_executor.set("fbasedataid_id", disExecutor.getLong("fbasedataid_id"));
					}
				}

				DynamicObjectCollection dcs = (DynamicObjectCollection) disOrgData.get(mapKey).get("entryentity");
				DynamicObjectCollection supervisors = pro.getDynamicObjectCollection("entryentity");
				// Supervisors are cleared before refilling, so a null entryentity in the
				// assignment data leaves the record with no supervisors.
				supervisors.clear();

				if (dcs != null) {
					for (DynamicObject dc : dcs) {
						DynamicObject _row = supervisors.addNew();
						_row.set("supervisor", (Long) dc.get("supervisor"));
					}
				}
			}
		}

		SaveServiceHelper.save(processArr);
	}
}
