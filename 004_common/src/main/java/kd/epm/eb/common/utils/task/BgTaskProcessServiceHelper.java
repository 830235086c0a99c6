/*
 * Builds a progress view of report-filling tasks for one task group and model. queryProcess first
 * reads the group's tasks from eb_task, optionally filtered by whether the deadline has passed. It
 * then reads their eb_taskprocess rows, optionally narrowed to an org's member set and to one
 * assigner. Rows are merged into one map per org and task pair, each holding a "dist" list of the
 * individual process rows and the latest modifier and modify date seen. The merged list is sorted
 * by org long number, then task number. getTaskStateEnum separately folds a set of state codes
 * into a done or not-done value.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TaskProcessStateEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class BgTaskProcessServiceHelper {

	/**
	 * 根据报表任务组、情景、组织、上报人查询填报任务进度信息
	 * 
	 * 报表任务组，情景不允许为空
	 * 组织为空则查询所有组织
	 * 上报人为空查询所有上报人
	 * taskStatus为空不按截止日期过滤，true查询未到期任务，false查询已到期任务
	 * @param taskPackId
	 * @param modelId
	 * @param orgId
	 * @param assignerId
	 * @param taskStatus
	 * @return
	 */
	public static List<Map<String, Object>> queryProcess(Long taskPackId, Long modelId, Long orgId, Long assignerId, Boolean taskStatus){
		// The result list is returned empty, never null, when the group or model id is null or
		// zero, or when no task matches the filters.
		List<Map<String, Object>> processs = new ArrayList<Map<String,Object>>();
		if(taskPackId == null || taskPackId == 0 || modelId == null || modelId == 0){
			return processs;
		}
		QFBuilder builder = new QFBuilder();
		DataSet ds = null;
		Row row = null;
		String key = null;
		Set<Long> taskIds = new HashSet<Long>();
		Map<Long, Map<String, Object>> taskMap = new HashMap<Long, Map<String,Object>>();
		Map<String, Map<String, Object>> processMap = new HashMap<String, Map<String, Object>>();
		Collection<Map<String, Object>> distPros = null;
		Map<String, Object> task = null;
		Map<String, Object> process = null;
		Map<String, Object> distData = null;
		Map<String, Object> orgUnit = null;
		try {
			builder.add(new QFilter("tasklist", "=", taskPackId));
			Date sysdate = new Date();
			// A null taskStatus adds no deadline filter; true keeps tasks whose deadline is still
			// after now, and false keeps those due at or before now.
			if (taskStatus != null && taskStatus) {
				builder.add(new QFilter("deadline", ">", sysdate));
			} else if (taskStatus != null) {
				builder.add(new QFilter("deadline", "<=", sysdate));
			}
			ds = QueryServiceHelper.queryDataSet("queryProcess", "eb_task",
					"id, name, number", builder.toArrays(), "taskseq");
			if(ds != null){
				// taskMap keys each task row by id, so process rows can later be joined to their
				// task name and number without another query.
				Collection<Map<String, Object>> tasks = CommonServiceHelper.transDataSet(ds);
				for(Map<String, Object> _task : tasks){
					taskMap.put((Long)_task.get("id"), _task);
				}
				taskIds.addAll(taskMap.keySet());
				ds.close();
			}
			if(taskIds.isEmpty()) return processs;
			if(!taskIds.isEmpty()){
				// The builder is reused for the second query, so it must be cleared first or the
				// tasklist and deadline filters would be applied to eb_taskprocess.
				builder.clear();
				builder.add(new QFilter("task", "in", taskIds));
				Map<Long, Map<String, Object>> orgUnitMap = new HashMap<Long, Map<String,Object>>(); 
				// When an org is given, process rows are limited to the ids returned for that org
				// in the model's Entity dimension; only the ids of those member rows are used
				// here.
				if(orgId != null && orgId != 0){
					Collection<Map<String, Object>> orgUnits = MemberServiceHelper.queryAllChildSet(modelId, 
							SysDimensionEnum.Entity.getNumber(), orgId, "id, name, number, longnumber", null);
					for(Map<String, Object> _orgUnit : orgUnits){
						orgUnitMap.put((Long)_orgUnit.get("id"), _orgUnit);
					}
					builder.add(new QFilter("org", "in", orgUnitMap.keySet()));
				}
				if(assignerId != null && assignerId != 0){
					builder.add(new QFilter("assigner", "=", assignerId));
				}
				ds = QueryServiceHelper.queryDataSet("queryProcess", "eb_taskprocess", 
						"id, task, org.id, org.longnumber, templatetype,template, assigner, executor, modifier, modifydate, entryentity.supervisor", 
						builder.toArrays(), null);
				if(ds != null){
					while(ds.hasNext()){
						row = ds.next();
						task = taskMap.get(row.getLong("task"));
						// Process rows whose task is not in taskMap are ignored.
						if(task == null) continue;
						// The key joins org id and task id, e.g. org 101 and task 7 give "101_7",
						// so every process row for the same org and task lands in one merged
						// entry.
						key = row.getString("org.id") + "_" + row.getString("task");
						if(processMap.containsKey(key)){
							process = processMap.get(key);
						} else {
							process = new HashMap<String, Object>();
							processMap.put(key, process);
							process.put("task.id", task.get("id"));
							process.put("task.name", task.get("name"));
							process.put("task.number", task.get("number"));
							process.put("org.id", row.getLong("org.id"));
							process.put("org.longnumber", row.getString("org.longnumber"));
							process.put("modifier", row.get("modifier"));
							process.put("modifydate", row.getDate("modifydate"));
						}
						// Keeps the newest change: a later row with a modifydate after the stored
						// one replaces the stored modifier and date; on a key's first row the date
						// is compared with itself and nothing changes.
						if(row.getDate("modifydate").compareTo((Date)process.get("modifydate")) > 0){
							process.put("modifier", row.get("modifier"));
							process.put("modifydate", row.getDate("modifydate"));
						}
						// The "dist" list is created on the first row of a key, and every returned
						// row adds one entry with its own id, template, assigner, executor and
						// supervisor.
						distPros = (Collection<Map<String, Object>>)process.get("dist");
						if(distPros == null){
							distPros = new ArrayList<Map<String,Object>>();
							process.put("dist", distPros);
						}
						distData = new HashMap<String, Object>();
						distData.put("id", row.get("id"));
						distData.put("template", row.get("template"));
						distData.put("templatetype", row.get("templatetype"));
						distData.put("assigner", row.get("assigner"));
						distData.put("executor", row.get("executor"));
						distData.put("supervisor", row.get("entryentity.supervisor"));
						distPros.add(distData);
					}
					ds.close();
					
					processs.addAll(processMap.values());
					
					// Tasks of the same org stay together, ordered by task number.
					Collections.sort(processs, new Comparator<Map<String, Object>>(){
						@Override
						public int compare(Map<String, Object> o1, Map<String, Object> o2) {
							String orgLongNumber1 = (String)o1.get("org.longnumber");
							String orgLongNumber2 = (String)o2.get("org.longnumber");
							int re = orgLongNumber1.compareTo(orgLongNumber2);
							if(re == 0){
								String taskNumber1 = (String)o1.get("task.number");
								String taskNumber2 = (String)o2.get("task.number");
								re = taskNumber1.compareTo(taskNumber2);
							}
							return re;
						}
					});
				}
			}
		} finally{
			// Closes whichever data set was opened last if an exception escapes before its
			// explicit close.
			if(ds != null){
				ds.close();
			}
		}
		return processs;
	}
	
	/**
	 * 查询所有进度
	 * @param taskPackId
	 * @param modelId
	 * @param orgId
	 * @param assignerId
	 * @return
	 */
	public static List<Map<String, Object>> queryProcess(Long taskPackId, Long modelId, Long orgId, Long assignerId){
		// Passes a null taskStatus, so no deadline filter is applied and every task in the group
		// is considered.
		return queryProcess(taskPackId, modelId,orgId,assignerId,null);
	}
	
	/**
	 * Any of the codes "0", "3" or "7" in the set gives UNDO; any other content, including an
	 * empty set, gives DONE.
	 */
	public static TaskProcessStateEnum getTaskStateEnum(Set<String> reportProcessStates) {
		if(reportProcessStates.contains("0") || reportProcessStates.contains("3")
				|| reportProcessStates.contains("7")){
			return TaskProcessStateEnum.UNDO;
		} else {
			return TaskProcessStateEnum.DONE;
		}
	}
	
}
