/*
 * Matches budget task-progress rows to report-progress rows that share model, template, org, year,
 * data type and version. One method walks task lists, tasks and task progress in three queries and
 * keeps the progress ids whose combination appears among the given report-progress records. The
 * other reads task progress through a caller filter, then reads report progress narrowed by the
 * collected values and copies each report status onto the matching task-progress id. Both join by
 * building '#'-joined string keys from the same fields in the same order, so changing the order on
 * one side breaks matching.
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskProcessHelper
{
	/**
	 * Returns task-progress ids keyed org#template#task, for rows whose
	 * model#template#org#year#datatype#version key is found in the report-process map; an empty
	 * map if either id set is empty. Example: model 1, a progress row with template 5 and org 7 in
	 * task 9, whose task list has year id 30, datatype 40 and version 50, looks up
	 * "1#5#7#30#40#50" and, if that is found, puts "7#5#9".
	 */
	public static Map<String, Long> getTaskProcessIdSetFromRptProcess(Set<Long> taskListIdSet,
			Set<Long> reportProcessIdSet, Long modelId)
	{
		Map<String, Long> result = new HashMap<>(16);

		if (CollectionUtils.isEmpty(taskListIdSet) || CollectionUtils.isEmpty(reportProcessIdSet))
		{
			return result;
		}

		//1要获取reportProcess的组合条件：model,templateId,entityId,year,datatype,version
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance()
				.getReportProcessList(reportProcessIdSet);
		Map<String, ReportProcess> rptProcessMap = ReportProcessServiceImpl.getInstance()
				.convertReportProcessListToCombinationMap(reportProcessList);

		//2要查询taskList的datatype,version,year这三个组合起来，然后跟上一步的组合一一比较
		QFilter filter2 = new QFilter("id", "in", taskListIdSet);

		DynamicObjectCollection taskListCollection = QueryServiceHelper.query("eb_tasklist",
				"id, datatype,version, year", filter2.toArray());
		// Maps each task list id to year#datatype#version so every task-progress row can reach it
		// through its task.
		Map<Long, String> taskListPdvMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : taskListCollection)
		{
			long id = dynamicObject.getLong("id");
			long datatype = dynamicObject.getLong("datatype");
			long version = dynamicObject.getLong("version");
			long year = dynamicObject.getLong("year");
			String pdvStr = getPdvStr(year, datatype, version);
			taskListPdvMap.put(id, pdvStr);
		}

		//3根据taskListIds得到tasks>taskProcessIds
		QFilter filter = new QFilter("tasklist", "in", taskListIdSet);
		DynamicObjectCollection taskIdList = QueryServiceHelper.query("eb_task", "id,tasklist", filter.toArray());

		//taskid对应tasklist
		Map<Long, Long> taskListIdMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : taskIdList)
		{
			long id = dynamicObject.getLong("id");
			long tasklist = dynamicObject.getLong("tasklist");
			taskListIdMap.put(id, tasklist);
		}

		// Only tasks returned by the previous query are used, so the progress rows are limited to
		// the given task lists.
		QFilter filter1 = new QFilter("task", "in", taskListIdMap.keySet());

		String selectProperties = "id, task, org, orgview, template";
		DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_taskprocess", selectProperties,
				filter1.toArray());

		//4遍历taskProcess,取出pdv，与RPT的model、template、org组合比较，得到id，组合org,template,task得到唯一键
		for (DynamicObject dynamicObject : taskProcessList)
		{
			long id = dynamicObject.getLong("id");
			long task = dynamicObject.getLong("task");
			long org = dynamicObject.getLong("org");
			long template = dynamicObject.getLong("template");
			Long taskListId = taskListIdMap.get(task);
			String pdvStr = taskListPdvMap.get(taskListId);
			String combinationStr = modelId + "#" + template + "#" + org + "#" + pdvStr;
			ReportProcess reportProcess = rptProcessMap.get(combinationStr);

			if (reportProcess != null)
			{
				// A later row with the same org, template and task overwrites the earlier id.
				result.put(org + "#" + template + "#" + task, id);
			}
		}

		return result;

	}

	/**
	 * The order year, data type, version forms the tail of the lookup key built in the loop above.
	 */
	private static String getPdvStr(Long year, Long dataType, Long version)
	{
		return year + "#" + dataType + "#" + version;
	}

	/**
	* 加载报表状态
	*/
	public static boolean loadReportProcessStatus(Long modelId, QFBuilder builder,
			Map<Long, String> reportProcessStatusMap) {
		// Returns true without touching the map when the model id, filter or target map is
		// missing, and also when no task progress is found. Returns false only after the
		// report-status pass has run.
		if (IDUtils.isNull(modelId) || builder == null || reportProcessStatusMap == null) {
			return true;
		}

		/**
		 * 入参组合条件：model,template,org(entity),year(period),datatype,version,tasklist(task)
		 * 记录入参的任务进度数据 key=  modelId#tempId#orgId#yearId#dataTypeId#versionId#taskId
		 */
		Map<String, Long> tmpMap = Maps.newLinkedHashMap();
		Set<Long> taskIdSet = Sets.newLinkedHashSet();
		Set<Long> orgSet = Sets.newLinkedHashSet();
		Set<Long> yearSet = Sets.newLinkedHashSet();
		Set<Long> dtSet = Sets.newLinkedHashSet();
		Set<Long> versionSet = Sets.newLinkedHashSet();
		Set<Long> tempIdSet = Sets.newLinkedHashSet();

		// Joins through task and task list to get the year, data type and version of each
		// task-progress row.
		String selectFields = "id,org.id as orgId,task.id as taskId,task.tasklist.year as yearId," +
				"task.tasklist.datatype as dataTypeId,task.tasklist.version as versionId,template";

		try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper",
				"eb_taskprocess", selectFields, builder.toArray(), null)) {
			if (ds != null) {
				for (Row row : ds) {
					Long id = row.getLong("id");
					Long orgId = row.getLong("orgId");
					Long yearId = row.getLong("yearId");
					Long dataTypeId = row.getLong("dataTypeId");
					Long versionId = row.getLong("versionId");
					//任务进度中的template就是报表主键
					Long tempId = row.getLong("template");
					//报表任务主键
					Long taskId = row.getLong("taskId");
					taskIdSet.add(taskId);
					tempIdSet.add(tempId);
					orgSet.add(orgId);
					yearSet.add(yearId);
					versionSet.add(versionId);
					dtSet.add(dataTypeId);
					//报表进度表key
					String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" +
							dataTypeId + "#" + versionId + "#" + taskId;
					// Uses the same seven parts in the same order as the lookup below; a duplicate
					// key keeps the last id.
					tmpMap.put(unionKey, id);
				}
			}
		}

		//没有任务进度数据时直接返回
		if (orgSet.isEmpty() || tempIdSet.isEmpty()) {
			return true;
		}

		// The report query is narrowed by each set separately, so it can return combinations that
		// never occurred together. The exact key lookup below drops those.
		QFBuilder _builder = new QFBuilder();
		_builder.add("model", "=", modelId);
		// The report-progress period is compared with the task list year.
		_builder.add("period", "in", yearSet);
		_builder.add("version", "in", versionSet);
		_builder.add("datatype", "in", dtSet);
		_builder.and("entity", "in", orgSet);
		_builder.and("template", "in", tempIdSet);

		String reportFields = "status,entity,submitentity.id,datatype.id,period.id,version.id,template.id as templateId";

		try (DataSet ds = QueryServiceHelper.queryDataSet("loadReportProcessStatus",
				"eb_reportprocess", reportFields, _builder.toArray(), null);) {
			if (ds != null) {
				for (Row row : ds) {
					String status = row.getString("status");
					Long orgId = row.getLong("entity");
					Long yearId = row.getLong("period.id");
					Long dataTypeId = row.getLong("datatype.id");
					Long versionId = row.getLong("version.id");
					Long tempId = row.getLong("templateId");
					// Report rows carry no task, so every collected task id is tried, and one
					// report status can land on progress rows of several tasks. The work grows
					// with report rows times task ids.
					for (Long _taskId : taskIdSet) {
						String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" +
								dataTypeId + "#" + versionId + "#" + _taskId;
						Long taskProcessId = tmpMap.get(unionKey);
						if (IDUtils.isNotNull(taskProcessId)) {
							reportProcessStatusMap.put(taskProcessId, status);
						}
					}
				}
			}
		}
		tmpMap.clear();
		return false;
	}

}
