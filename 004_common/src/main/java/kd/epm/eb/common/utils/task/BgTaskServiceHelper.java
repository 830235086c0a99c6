/*
 * Maintains and reads the eb_task records of a task group. It loads tasks by group or by id,
 * computes the next sequence number, and swaps a task's taskseq with its neighbour after
 * renumbering when any sequence is zero. It also checks whether tasks are relied on or already
 * dispatched, deletes tasks together with their dispatch and org records in one transaction, and
 * writes the closed flag. getTaskMap and getRefMap, together with a caller-supplied rely map, feed
 * getChannels, which splits connected tasks into chains of same-level arrays. They also feed
 * updateTaskTime, which pushes start and deadline dates forward through dependent tasks.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.BgTaskNode;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.WorkdayUtils;

public class BgTaskServiceHelper {
	
	public static final String FIELDS_ALL = "id, number, name, description, relytasks, entryentity.templateid, " +
							"entryentity.seq, entryentity.templatetype, begintime, time, deadline, taskseq, creater, createdate, modifier, " +
							"modifydate, org, tasklist, model, approvaltype, tasktemplate,, monitorop, pretaskstatus";
	/**
	 * FIELDS is the select list used by load; it carries relytasks and the begin, duration and
	 * deadline fields read by the dependency and date methods below.
	 */
	public static final String FIELDS = "id, number, name, description, relytasks, entryentity.templateid, begintime, time, deadline, taskseq";
	public static final String FIELDS_RELY = "id, relytasks"; 
	
	/**
	 * 载入数据
	 * @param taskPackId
	 * @return
	 */
	public static DynamicObject[] load(Long taskPackId){
		// A zero id returns null rather than an empty array; otherwise the group's tasks come back
		// ordered by number.
		if(taskPackId == 0){
			return null;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("tasklist", "=", taskPackId));
		return BusinessDataServiceHelper.load("eb_task", 
				FIELDS, 
				builder.toArrays(), "number");
	}
	
	/**
	 * 获取缓存中的数据
	 * @param taskPackId
	 * @param field
	 * @return
	 */
	public static Map<Object, DynamicObject> loadFromCache(Long taskPackId, String field){
		Map<Object, DynamicObject> taskMap = new HashMap<Object, DynamicObject>();
		// A zero group id returns an empty map without querying.
		if(taskPackId == 0){
			return taskMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("tasklist", "=", taskPackId));
		return BusinessDataServiceHelper.loadFromCache("eb_task", field, builder.toArrays());
	}
	
	public static Map<Object, DynamicObject> loadFromCache(Set<Long> taskIds, String field){
		Map<Object, DynamicObject> taskMap = new HashMap<Object, DynamicObject>();
		// A null or empty id set returns an empty map without querying.
		if(taskIds == null || taskIds.isEmpty()){
			return taskMap;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "in", taskIds));
		return BusinessDataServiceHelper.loadFromCache("eb_task", field, builder.toArrays());
	}

	/**
	 * 获取当前任务组内任务执行顺序的最大值
	 * @param taskPackId
	 * @return
	 */
	public static int queryMaxSeq(Long taskPackId){
		// Defaults to 1 for a missing group or a group with no tasks; otherwise only the row with
		// the highest taskseq is read, and one is added to it, e.g. a highest value of 5 gives 6.
		int seq = 1;
		if(taskPackId == null || taskPackId == 0){
			return seq;
		}
		
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("tasklist", "=", taskPackId));
		try(DataSet rst = QueryServiceHelper.queryDataSet("queryBgTaskSeq", "eb_task", 
				"id, taskseq", 
				builder.toArrays(), "taskseq desc", 1);){
			if(rst.hasNext()){
				seq = rst.next().getInteger("taskseq") + 1;
			}
		}
		return seq;
	}
	
	/**
	 * 任务上移
	 * @param taskPackId
	 * @param taskId
	 * @return
	 */
	public static boolean up(Long taskPackId, Long taskId){
		return move(taskPackId, taskId, true);
	}
	
	/**
	 * 任务下移
	 * @param taskPackId
	 * @param taskId
	 * @return
	 */
	public static boolean down(Long taskPackId, Long taskId){
		return move(taskPackId, taskId, false);
	}
	
	/**
	 * 任务上\下移
	 * @param taskPackId
	 * @param taskId
	 * @param hasUp
	 * @return
	 */
	private static boolean move(Long taskPackId, Long taskId, boolean hasUp){
		boolean re = false;
		if(taskId == null || taskId == 0){
			return re;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("tasklist", "=", taskPackId));
		
		DataSet rst = null;
		Row row = null;
		
		List<Object[]> upSeqs = new ArrayList<Object[]>();
		Object[] seq = null;
		boolean isUpSeq = false;
		//存在taskseq为0的任务时，按编号重新生成顺序
		try {
			rst = QueryServiceHelper.queryDataSet("queryBgTaskSeq", "eb_task",
					"id, taskseq", 
					builder.toArrays(), "number");
			while(rst.hasNext()){
				row = rst.next();
				seq = new Object[]{row.getInteger("taskseq"), row.getLong("id")};
				upSeqs.add(seq);
				// If any task in the group has taskseq 0, every task is renumbered 1..n in number
				// order, e.g. tasks numbered A, B, C get 1, 2, 3, so the swap below exchanges
				// distinct non-zero values.
				if(row.getInteger("taskseq") == 0){
					isUpSeq = true;
				}
			}
			if(isUpSeq && !upSeqs.isEmpty()){//有为0的需要更新
				int in = upSeqs.size();
				for(int i = 0;i < in;i++){
					seq = upSeqs.get(i);
					// The first slot is overwritten in place, so upSeqs becomes the [taskseq, id]
					// parameter list that matches the update's two placeholders.
					seq[0] = i + 1;
				}
				DBRoute eb = DBRoute.of("epm");
				DB.executeBatch(eb, "update t_eb_task set ftaskseq = ? where fid = ?", upSeqs);
			}
		} finally{
			if(rst != null){
				rst.close();
			}
		}
		
		//计算上\下移
		builder.clear();
		builder.add(new QFilter("tasklist", "=", taskPackId));
		int index = 0;
		List<Object[]> tasks = new ArrayList<Object[]>();
		try {
			// The group is re-read in taskseq order after any renumbering, so neighbours reflect
			// the stored values.
			rst = QueryServiceHelper.queryDataSet("queryBgTaskSeq", "eb_task", 
				"id, number, taskseq", 
				builder.toArrays(), "taskseq");
			while(rst.hasNext()){
				row = rst.next();
				tasks.add(new Object[]{row.getLong("id"), row.getInteger("taskseq")});
				// If taskId is not in the group, index stays 0 and the first task is the one
				// considered.
				if(taskId.compareTo(row.getLong("id")) == 0){
					index = tasks.size() - 1;
				}
			}
			if(hasUp){//上移
				// Moving up swaps taskseq with the previous task: if A has 2 and B has 3, moving B
				// up writes 2 to B and 3 to A. The first task cannot move up, and the method
				// returns false.
				if(index > 0){
					Object[] task = tasks.get(index);
					Object[] last = tasks.get(index - 1);
					DBRoute eb = DBRoute.of("epm");
					DB.execute(eb, "update t_eb_task set ftaskseq = ? where fid = ?", new Object[]{last[1], task[0]});
					DB.execute(eb, "update t_eb_task set ftaskseq = ? where fid = ?", new Object[]{task[1], last[0]});
					re = true;
				}
			} else {//下移
				// Moving down mirrors this with the following task; the last task cannot move
				// down, and the method returns false.
				if(index < tasks.size() - 1){
					Object[] task = tasks.get(index);
					Object[] next = tasks.get(index + 1);
					DBRoute eb = DBRoute.of("epm");
					DB.execute(eb, "update t_eb_task set ftaskseq = ? where fid = ?", new Object[]{next[1], task[0]});
					DB.execute(eb, "update t_eb_task set ftaskseq = ? where fid = ?", new Object[]{task[1], next[0]});
					re = true;
				}
			}
		} finally{
			if(rst != null){
				rst.close();
			}
		}
		
		return re;
	}

	/**
	 * 获取任务链
	 * 每个list中存放一个链
	 * 链中每个数组只存放层次相同的任务
	 * @param tasks
	 * @param taskMap
	 * @param relyMap
	 * @param refMap
	 * @return
	 */
	public static List<List<DynamicObject[]>> getChannels(DynamicObject[] tasks, Map<Long, DynamicObject> taskMap,
			Map<Long, Set<Long>> relyMap, Map<Long, Set<Long>> refMap) {
		List<List<DynamicObject[]>> channels = new ArrayList<List<DynamicObject[]>>();
		List<DynamicObject[]> channel = null;
		
		if(tasks == null || taskMap == null || taskMap.isEmpty()){
			return channels;
		}
		// Tasks already placed in a chain are skipped. A task that neither relies on nor is relied
		// on by another forms a one-level chain; any other task pulls in its whole connected group
		// through getChannel.
		Set<Long> filter = new HashSet<Long>();
		for(DynamicObject task : tasks){
			if(filter.contains(task.getLong("id"))){
				continue;
			}
			if(!relyMap.containsKey(task.getLong("id")) && !refMap.containsKey(task.getLong("id"))){//无依赖关系任务
				channel = new ArrayList<DynamicObject[]>();
				channel.add(new DynamicObject[]{task});
				channels.add(channel);
			} else {
				channel = getChannel(task, taskMap, relyMap, refMap, filter);
				if(channel != null)
					channels.add(channel);
			}
		}
		return channels;
	}
	
	/**
	 * 获取单个任务连接
	 * @param task
	 * @param taskMap
	 * @param relyMap
	 * @param refMap
	 * @param filter 已附加到任务链上的任务ID
	 * @return
	 */
	private static List<DynamicObject[]> getChannel(DynamicObject task, Map<Long, DynamicObject> taskMap,
			Map<Long, Set<Long>> relyMap, Map<Long, Set<Long>> refMap, Set<Long> filter) {
		List<DynamicObject[]> channel = new ArrayList<DynamicObject[]>(10);
		// Returns an empty chain when any required argument is null.
		if(task == null || taskMap == null || relyMap == null || filter == null){
			return channel;
		}
		Map<Long, BgTaskNode> taskNodeMap = new HashMap<Long, BgTaskNode>();
		// buildNode fills taskNodeMap with every task reachable through rely and ref links;
		// calcLevel is then run from the start node, and each node's getLevel supplies the
		// grouping key below.
		BgTaskNode node = buildNode(task, taskMap, relyMap, refMap, taskNodeMap);
		node.calcLevel();//计算层次
		
		//按层次整理任务
		List<DynamicObject> tmpList = null;
		// The TreeMap keeps levels in ascending order, so the chain's arrays come out from the
		// lowest level value upward.
		Map<Integer, List<DynamicObject>> taskSeqMap = new TreeMap<Integer, List<DynamicObject>>(new Comparator<Integer>(){
			@Override
			public int compare(Integer i1, Integer i2) {
				return i1.compareTo(i2);
			}
		});
		for(BgTaskNode taskNode : taskNodeMap.values()){
			// Marking every node of the group in filter stops getChannels from building the same
			// chain again from another of its tasks.
			filter.add(taskNode.getTask().getLong("id"));
			if(taskSeqMap.containsKey(taskNode.getLevel())){
				tmpList = taskSeqMap.get(taskNode.getLevel());
			} else {
				tmpList = new ArrayList<DynamicObject>();
				taskSeqMap.put(taskNode.getLevel(), tmpList);
			}
			tmpList.add(taskNode.getTask());
		}
		//处理同等级任务次序
		Comparator<DynamicObject> comparator = new Comparator<DynamicObject>(){
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getString("number").compareTo(o2.getString("number"));
			}
		};
		for(List<DynamicObject> tasks : taskSeqMap.values()){
			Collections.sort(tasks, comparator);
			channel.add(tasks.toArray(new DynamicObject[0]));
		}
		
		return channel;
	}

	/**
	 * 构建节点
	 * @param task
	 * @param taskMap
	 * @param relyMap
	 * @param refMap
	 * @param taskNodeMap
	 * @return
	 */
	private static BgTaskNode buildNode(DynamicObject task, Map<Long, DynamicObject> taskMap, 
			Map<Long, Set<Long>> relyMap, Map<Long, Set<Long>> refMap, Map<Long, BgTaskNode> taskNodeMap) {
		if(task == null)
			return null;
		BgTaskNode node = null;
		BgTaskNode tmpNode = null;
		DynamicObject _task = null;
		Long taskId = task.getLong("id");
		// A node is registered in taskNodeMap before its links are followed, so cycles and shared
		// dependencies reuse the existing node instead of recursing without end.
		if(taskNodeMap.containsKey(taskId)){
			node = taskNodeMap.get(taskId);
		} else {
			node = new BgTaskNode(task);
			taskNodeMap.put(taskId, node);
			
			if(relyMap.containsKey(taskId)){
				Set<Long> relyIds = relyMap.get(taskId);
				for(Long relyId : relyIds){
					// An id missing from taskMap yields a null task, for which buildNode returns
					// null, and that null is what gets linked.
					_task = taskMap.get(relyId);
					tmpNode = buildNode(_task, taskMap, relyMap, refMap, taskNodeMap);
					node.addParent(relyId, tmpNode);
				}
			}
			if(refMap.containsKey(taskId)){
				Set<Long> refIds = refMap.get(taskId);
				for(Long refId : refIds){
					_task = taskMap.get(refId);
					tmpNode = buildNode(_task, taskMap, relyMap, refMap, taskNodeMap);
					node.addChild(refId, tmpNode);
				}
			}
		}
		return node;
	}
	
	/**
	 * 是否存在被依赖的任务
	 * @param taskIds
	 * @return
	 */
	public static boolean checkRefTask(Long[] taskIds){
		boolean re = false;
		if(taskIds == null || taskIds.length == 0)
			return re;
		QFBuilder builder = new QFBuilder();
		// Matches any task whose relytasks contains one of the ids; a single match is enough to
		// return true.
		builder.add(new QFilter("relytasks.fbasedataid", "in", Arrays.asList(taskIds)));
		DynamicObject refTask = QueryServiceHelper.queryOne("eb_task", "relytasks", builder.toArrays());
		if(refTask != null){
			re = true;
		}
		return re;
	}

	/**
	 * 任务是否已下达
	 * @param taskIds
	 * @return
	 */
	public static boolean checkTaskDisPatch(Long[] taskIds) {
		boolean re = false;
		if(taskIds == null || taskIds.length == 0)
			return re;
		QFBuilder builder = new QFBuilder();
		// Any eb_taskprocess row for one of the tasks counts as dispatched.
		builder.add(new QFilter("task", "in", Arrays.asList(taskIds)));
		DynamicObject refTask = QueryServiceHelper.queryOne("eb_taskprocess", "id", builder.toArrays());
		if(refTask != null){
			re = true;
		}
		return re;
	}

	/**
	 * 删除填报任务
	 * @param taskIds
	 * @return
	 */
	public static boolean delete(Long[] taskIds) {
		boolean re = false;
		if(taskIds == null || taskIds.length == 0)
			return re;
		// Returns false without deleting anything when none of the ids exists.
		if(!QueryServiceHelper.exists("eb_task", new QFilter("id", "in", taskIds).toArray())){
			return re;
		}
		// The three deletes share one transaction; any exception marks it for rollback and is
		// rethrown, and the handle is closed in every case.
		TXHandle th = TX.required();
		try{
			
			// Dispatch-save and task-org records that reference the tasks are removed before the
			// tasks themselves.
			DeleteServiceHelper.delete("eb_taskdispatchsave",
					new QFilter("taskid", "in", taskIds).toArray());
			DeleteServiceHelper.delete("eb_taskorg",
					new QFilter("taskid", "in", taskIds).toArray());
			DeleteServiceHelper.delete("eb_task",
					new QFilter("id", "in", taskIds).toArray());
			re = true;
		} catch(Exception e){
			th.markRollback();
			throw e;
		} finally{
			th.close();
		}
		return re;
	}

	/**
	 * 更新是否已关闭
	 * @param taskIds
	 * @param isClosed
	 */
	public static void setTaskClosed(Long[] taskIds, boolean isClosed) {
		if(taskIds == null || taskIds.length == 0)
			return;
		// Each id becomes a one-value parameter row, so the batch runs the update once per task.
		List<Object[]> params = new ArrayList<Object[]>(taskIds.length);
		for(Long id : taskIds){
			params.add(new Object[]{id});
		}
		DBRoute eb = DBRoute.of("epm");
		DB.executeBatch(eb, "update t_eb_task set fisclosed = " + (isClosed ? "0" : "1") + " where fid = ?", params);
	}

	/**
	 * 更新滞后任务的起始时间以及截止日期
	 * upTasks中存放需要更新的任务
	 * @param task
	 * @param refMap
	 * @param taskMap
	 * @param upTasks
	 */
	public static void updateTaskTime(DynamicObject task, Map<Long, Set<Long>> refMap,
			Map<Long, DynamicObject> taskMap, List<DynamicObject> upTasks) {
		if(task == null || refMap == null || taskMap == null || upTasks == null){
			return;
		}
		Date begin = null;
		Date dead = null;
		
		// begin is the task's current start; the loop sets dead to the latest deadline among the
		// tasks it relies on.
		begin = task.getDate("begintime");
		DynamicObjectCollection relys = task.getDynamicObjectCollection("relytasks");
		if(CollectionUtils.isEmpty(relys))
			return;
		for(DynamicObject _rely : relys){
			if(dead == null){
				dead = _rely.getDynamicObject("fbasedataid").getDate("deadline");
			} else if(dead.compareTo(_rely.getDynamicObject("fbasedataid").getDate("deadline")) < 0){
				dead = _rely.getDynamicObject("fbasedataid").getDate("deadline");
			}
		}
		// Falls back to the task's own deadline when no relied-on deadline was found.
		if(dead == null){
			dead = task.getDate("deadline");
		}
		// If the start is on or before that deadline, it becomes the new start, and the deadline
		// is recomputed from it with the task's working duration. For example, a start on day 3
		// with a dependency due on day 5 moves the start to day 5. The task is then added to
		// upTasks.
		int compare = begin.compareTo(dead);
		if(compare <= 0){
			task.set("begintime", dead);
			task.set("deadline", calcDeadTime(dead, task.getInt("time")));
			upTasks.add(task);
		}
		// Recurses into every task that relies on this one, even when this task did not move, so
		// changes ripple down the chain; a task reached by several paths can be added to upTasks
		// more than once.
		if(refMap.containsKey(task.getLong("id"))){
			Set<Long> refIds = refMap.get(task.getLong("id"));
			for(Long refId : refIds){
				DynamicObject refTask = taskMap.get(refId);
				updateTaskTime(refTask, refMap, taskMap, upTasks);
			}
		}
	}
	
	public static Date calcBeginTime(Date dead, Integer use){
		// Both date helpers delegate to WorkdayUtils, so the "use" duration is counted in working
		// days.
		return WorkdayUtils.calcBeginByWork(dead, use);
	}
	
	public static Date calcDeadTime(Date begin, Integer use){
		return WorkdayUtils.calcDeadByWork(begin, use);
	}

	public static Map<Long, DynamicObject> getTaskMap(DynamicObject[] tasks){
		// Tasks with the same id overwrite one another, keeping the last.
		Map<Long, DynamicObject> taskMap = new HashMap<Long, DynamicObject>(16);
		if(tasks == null || tasks.length == 0){
			return taskMap;
		}
		for(DynamicObject task : tasks){
			taskMap.put(task.getLong("id"), task);
		}
		return taskMap;
	}
	
	/**
	 * Inverts relytasks: if task 7 relies on tasks 3 and 4, the map gets 3 to {7} and 4 to {7};
	 * tasks that nothing relies on get no key.
	 */
	public static Map<Long, Set<Long>> getRefMap(DynamicObject[] tasks){
		Map<Long, Set<Long>> refMap = new HashMap<Long, Set<Long>>();
		if(tasks == null || tasks.length == 0){
			return refMap;
		}
		Set<Long> refSet = null;
		DynamicObjectCollection relys = null;
		Long taskId = 0L;
		Long relyId = 0L;
		for(DynamicObject task : tasks){
			taskId = task.getLong("id");
			relys = task.getDynamicObjectCollection("relytasks");
			if(relys != null && !relys.isEmpty()){
				for(DynamicObject rely : relys){
					relyId = rely.getDynamicObject("fbasedataid").getLong("id");
					if(refMap.containsKey(relyId)){
						refSet = refMap.get(relyId);
					} else {
						refSet = new HashSet<Long>();
						refMap.put(relyId, refSet);
					}
					refSet.add(taskId);
				}
			}
		}
		return refMap;
	}
}
