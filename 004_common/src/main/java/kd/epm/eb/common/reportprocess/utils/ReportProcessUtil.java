/*
 * Static helpers that link planning task processes (eb_taskprocess), fill-in report processes
 * (eb_reportprocess) and approval bills (eb_approvebill). Two methods join task processes to
 * report processes in memory: they build the same composite string key from shared dimension ids
 * on both sides and look one side up by the other. The single-record methods resolve an entity
 * member from the model cache where needed, load one record and return 0 or false when nothing
 * matches, logging their inputs and result. The only shared state is the static logger, so the
 * methods need no call order.
 */
package kd.epm.eb.common.reportprocess.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ReportProcessUtil {
	private static Log log = LogFactory.getLog(ReportProcessUtil.class);

	/**
	 * 删除审批单
	 * 
	 * @param reportProcessIds 填报任务id集合
	 */
	public static void deleteApproveBill(Collection<Long> reportProcessIds) {
		
		// With a null or empty collection no SQL is built or run.
		if (reportProcessIds == null || reportProcessIds.size() == 0) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Clears the approval bill link by setting fapprovebill to 0 on each matching fid; ids
		// with no row simply match nothing.
		sqlBuilder.append("update t_eb_reportprocess set fapprovebill = 0 where ");
		sqlBuilder.appendIn("fid", reportProcessIds.toArray());
		DB.update(DBRoute.of("epm"), sqlBuilder);
	}

	/**
	 * 根据模板实体获取填报任务状态信息，返回 任务过程id -> 填报任务状态
	 * 
	 * @param needExecutor 是否只查当前人为执行人的任务过程
	 */
	public static Map<String, String> getReportProcessStatus(Long modelId, QFilter taskProcessQFilter,
			boolean needExecutor) {
		// Result: task process id -> report process status; it stays empty when no task process or
		// report process matches.
		Map<String, String> reportProcessStatusMap = new HashMap<>(16);

		Set<Long> taskIdSet = Sets.newLinkedHashSet();
		Map<String, String> tmpMap = Maps.newLinkedHashMap();
		Set<Long> orgSet = Sets.newLinkedHashSet();
		Set<Long> tempidSet = Sets.newLinkedHashSet();

		// 分析状态时 只需要分析模板实体
		if (taskProcessQFilter == null) {
			taskProcessQFilter = new QFilter("templatetype", QCP.equals, "eb_templateentity");
		} else {
			taskProcessQFilter.and("templatetype", QCP.equals, "eb_templateentity");
		}

		// When true, the current user must also be one of the task process's executors.
		if (needExecutor) {
			// 查出当前人是执行人的
			taskProcessQFilter.and("executors.fbasedataid_id", QCP.equals, UserUtils.getUserId());
		}

		// Year, data type and version come from the task list of the task process's task, so they
		// can be matched against the report process's own dimension columns.
		String selectFields = "id,org.id as orgId,task.tasklist.id as taskId,task.tasklist.year as yearId,task.tasklist.datatype as dataTypeId,task.tasklist.version as versionId,template";

		try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", selectFields,
				taskProcessQFilter.toArray(), null)) {
			if (ds != null) {
				for (Row row : ds) {
					String id = row.getString("id");
					String orgId = row.getString("orgId");
					String yearId = row.getString("yearId");
					String dataTypeId = row.getString("dataTypeId");
					String versionId = row.getString("versionId");
					String tempId = row.getString("template");
					String taskId = row.getString("taskId");

					// These ids are parsed from strings; a non-numeric or null value makes
					// Long.parseLong throw NumberFormatException.
					taskIdSet.add(Long.parseLong(taskId));
					tempidSet.add(Long.parseLong(tempId));
					orgSet.add(Long.parseLong(orgId));

					// The key has seven parts, e.g. model 1, template 2, org 3, year 4, data type
					// 5, version 6, task 7 gives "1#2#3#4#5#6#7"; a later row with the same key
					// overwrites the earlier task process id.
					String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#"
							+ versionId + "#" + taskId;

					// 模型id，模板id，实体id，年度id，业务类型id，版本id，任务id -> 任务过程id
					tmpMap.put(unionKey, id);
				}
			}
		}

		// 按组织和模板查询填报任务状态
		if (orgSet.isEmpty() || tempidSet.isEmpty()) {
			// Without any org or template id the second query is skipped.
			return reportProcessStatusMap;
		}

		// Only model, entity and template narrow this query; year, version and data type are
		// checked afterwards through the composite key.
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and(new QFilter("entity", QCP.in, orgSet));
		qFilter.and(new QFilter("template", QCP.in, tempidSet));

		String reportFields = "status,entity,submitentity.id,datatype.id,period.id,version.id,template.id as templateId";
		try (DataSet ds = QueryServiceHelper.queryDataSet(ReportProcessUtil.class.getName(), "eb_reportprocess",
				reportFields, qFilter.toArray(), null)) {
			if (ds != null) {
				for (Row row : ds) {
					String status = row.getString("status");
					String orgId = row.getString("entity");
					String yearId = row.getString("period.id");
					String dataTypeId = row.getString("datatype.id");
					String versionId = row.getString("version.id");
					String tempId = row.getString("templateId");

					// Report process rows carry no task id, so every task id from the first query
					// is tried in the last key position; the row's period takes the year position.
					for (Long taskId : taskIdSet) {
						String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#"
								+ versionId + "#" + taskId;
						String taskProcessId = tmpMap.get(unionKey);
						if (StringUtils.isNotEmpty(taskProcessId)) {
							// If several report process rows resolve to the same task process, the
							// last one read sets the status.
							reportProcessStatusMap.put(taskProcessId, status);
						}
					}

				}
			}
		}

		tmpMap.clear();

		return reportProcessStatusMap;
	}

	/**
	 * 根据模板和实体获取填报任务Id
	 *
	 * @param modelId      模型ID
	 * @param templateId   模板ID
	 * @param entityNumber 实体编码
	 * @param periodId     期间ID
	 * @param versionId    版本ID
	 * @param dataTypeId   数据类型ID
	 * @param viewId       视图ID
	 * @return 填报任务ID，未找到时为0
	 */
	public static Long getReportProcessId(Long modelId, Long templateId, String entityNumber,
										  Long periodId, Long versionId, Long dataTypeId, Long viewId) {
		// Stays 0 when the entity number has no member in the given view.
		Long entityId = 0L;
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		// Looks up the entity member by number within viewId; viewId is used only for this lookup.
		Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
		if (member != null) {
			entityId = member.getId();
		}

		Long reportProcessId = 0L;

		// The service lookup runs only when all six ids pass IDUtils.isNotNull; otherwise the
		// method returns 0.
		if (IDUtils.isNotNull(modelId)
				&& IDUtils.isNotNull(entityId)
				&& IDUtils.isNotNull(templateId)
				&& IDUtils.isNotNull(periodId)
				&& IDUtils.isNotNull(versionId)
				&& IDUtils.isNotNull(dataTypeId)) {
			ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId,
					entityId, periodId, dataTypeId, versionId);
			if (reportProcess != null) {
				reportProcessId = reportProcess.getId();
			}
		}
		String msg = "modelId:" + modelId +
				",viewId:" + viewId +
				",templateId:" + templateId +
				",entityId:" + entityId +
				",entityNumber:" + entityNumber +
				",periodId:" + periodId +
				",versionId:" + versionId +
				",datatypeId:" + dataTypeId;
		// Logs every input and the result so a 0 can be traced back to the lookup that produced
		// it.
		log.info("ReportProcessUtil getReportProcessId check :" + msg + "\uff0creportProcessId : " + reportProcessId);
		return reportProcessId;
	}

	/**
	 * 根据填报任务Id获取维度Id
	 */
	public static Map<String, Long> getDimensionIdByReportProcess(Long reportProcessId) {
		// Keys are the BudgetPeriod, Version and DataType dimension numbers plus the literal
		// "template"; each value stays 0 when the id fails the check or no record is found.
		Map<String, Long> map = new HashMap<>(16);

		Long periodId = 0L;
		Long versionId = 0L;
		Long dataTypeId = 0L;
		Long templateId = 0L;
		if (IDUtils.isNotNull(reportProcessId)) {
			QFilter qFilter = new QFilter("id", QCP.equals, reportProcessId);
			// Loads only the four reference fields needed for the map.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "period,version,datatype,template",
					qFilter.toArray());
			if (dynamicObject != null) {
				periodId = dynamicObject.getDynamicObject("period").getLong("id");
				versionId = dynamicObject.getDynamicObject("version").getLong("id");
				dataTypeId = dynamicObject.getDynamicObject("datatype").getLong("id");
				templateId = dynamicObject.getDynamicObject("template").getLong("id");
			}
		}
		map.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
		map.put(SysDimensionEnum.Version.getNumber(), versionId);
		map.put(SysDimensionEnum.DataType.getNumber(), dataTypeId);
		map.put("template", templateId);
		log.info("ReportProcessUtil getDimensionIdByReportProcess check : reportProcessId:" + reportProcessId +
						",periodId:" + periodId +
						",versionId:" + versionId +
						",datatypeId:" + dataTypeId);
		return map;
	}

	/**
	 * 根据填报任务Id判断填报任务状态是否已经填报
	 */
	public static Boolean checkReportProcessStatus(Long reportProcessId) {
		// True only when the record exists and its status is UNDERWAY or COMPLETED; any other
		// status gives false.
		boolean result = false;
		if (IDUtils.isNotNull(reportProcessId)) {
			QFilter qFilter = new QFilter("id", QCP.equals, reportProcessId);
			// Reads through the business data cache rather than a direct query.
			DynamicObject reportProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
					"period,version,datatype,template,status", qFilter.toArray());
			if (reportProcess != null) {
				String status = reportProcess.getString("status");
				if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), status) ||
						StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), status)) {
					result = true;
				}
			}
		}
		log.info("ReportProcessUtil checkReportProcessStatus reportProcessId:" + reportProcessId + ", result:" + result);
		return result;
	}

	/**
	 * 根据模板和实体编码查找上级组织中状态为B或E的审批单对应的填报任务
	 * @return  填报任务ID，未找到时为0
	 */
	public static Long checkVimReportProcessStatus(Long modelId, Long templateId, String entityNumber,
												Long periodId, Long versionId, Long dataTypeId, Long viewId) {
		// Passes a null entity id, so the entity is resolved from its number.
		return checkVimReportProcessStatus(modelId, templateId, null, entityNumber, periodId, versionId, dataTypeId, viewId);
	}

	/**
	 * 根据模板和实体查找上级组织中状态为B或E的审批单对应的填报任务
	 * @return  填报任务ID，未找到时为0
	 */
	public static Long checkVimReportProcessStatus(Long modelId, Long templateId, Long entityId, String entityNumber,
												Long periodId, Long versionId, Long dataTypeId, Long viewId) {
		// 0 means either invalid input or no matching bill and report process.
		Long result = 0L;

		// Every id must be set, and the entity needs at least an id or a number.
		if (IDUtils.isNull(modelId) ||
				IDUtils.isNull(templateId) ||
				(IDUtils.isNull(entityId)  && StringUtils.isEmpty(entityNumber)) ||
				IDUtils.isNull(periodId) ||
				IDUtils.isNull(versionId) ||
				IDUtils.isNull(dataTypeId)) {
			return result;
		}

		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		Member member = null;
		// An entity id takes precedence over the entity number when both are given.
		if (IDUtils.isNotNull(entityId)) {
			member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
		} else if (StringUtils.isNotEmpty(entityNumber)) {
			member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
		}

		if (member != null) {
			// The search uses the parents of the entity in this view, not the entity itself; with
			// no parents the result stays 0.
			List<Member> parents = orCreate.getParents(viewId, member, false);
			if (CollectionUtils.isNotEmpty(parents)) {
				Set<Long> ids = new HashSet<>(16);
				parents.forEach(e -> {
					ids.add(e.getId());
				});
				QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
				qFilter.and("eborgid", QCP.in, ids);
				qFilter.and("entryentity.tempid",QCP.equals, templateId);
				qFilter.and("dim_period", QCP.equals, periodId);
				qFilter.and("dim_version", QCP.equals, versionId);
				qFilter.and("dim_datatype", QCP.equals, dataTypeId);
				// Only approval bills whose billstatus is B or E count.
				qFilter.and("billstatus", QCP.in, Sets.newHashSet(new String[]{"B", "E"}));
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_approvebill", "id,eborgid.id", qFilter.toArray());
				// The entities that have such bills become the filter for the report process
				// lookup below.
				if (dynamicObjects != null && dynamicObjects.length > 0) {
					Set<Long> entityIds = new HashSet<>(16);
					for (DynamicObject dynamicObject : dynamicObjects) {
						entityIds.add(dynamicObject.getLong("eborgid.id"));
					}
					// The filter is rebuilt for eb_reportprocess with the same template, period,
					// version and data type.
					qFilter = new QFilter("model", QCP.equals, modelId);
					qFilter.and("entity", QCP.in, entityIds);
					qFilter.and("template", QCP.equals, templateId);
					qFilter.and("period", QCP.equals, periodId);
					qFilter.and("version", QCP.equals, versionId);
					qFilter.and("datatype", QCP.equals, dataTypeId);
					// If several parent entities qualify, only the single record returned here
					// gives the id.
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id", qFilter.toArray());
					if (dynamicObject != null) {
						result = dynamicObject.getLong("id");
					}
				}
			}
		}

		String msg = "modelId:" + modelId + ",viewId:" + viewId +
				",templateId:" + templateId +
				",entityId:" + entityId +
				",entityNumber:" + entityNumber +
				",periodId:" + periodId +
				",versionId:" + versionId +
				",datatypeId:" + dataTypeId;
		log.info("ReportProcessUtil checkVimReportProcessStatus check :" + msg + "\uff0cresult : " + result);
		return result;
	}

	/**
	 * Moves each entry of toCheck whose template equals templateId and whose cached entity range
	 * contains entityId into checked, removing it from toCheck. The cache key is entity id + "_" +
	 * entity range, e.g. 100 and 2 give "100_2"; a missing key means no match. Returns true when
	 * toCheck is null, empty or fully consumed, or when entityRangeCache is null. checked must be
	 * non-null whenever a match occurs.
	 */
	public static boolean checkTemplateEntityDto(Long templateId, Long entityId, Set<TemplateEntityDto> toCheck,
												 Set<TemplateEntityDto> checked, Map<String, Set<Long>> entityRangeCache) {
		if (toCheck == null || toCheck.isEmpty() || entityRangeCache == null) {
			return true;
		}

		Iterator<TemplateEntityDto> it = toCheck.iterator();
		while (it.hasNext()) {
			TemplateEntityDto templateEntityDto = it.next();
			if (IDUtils.equals(templateId, templateEntityDto.getTemplateId())) {
				Set<Long> entityIds = entityRangeCache.get(templateEntityDto.getEntityId() + "_"
						+ templateEntityDto.getEntityRange());
				if (entityIds != null && entityIds.contains(entityId)) {
					checked.add(templateEntityDto);
					// Removing through the iterator lets the set shrink during the loop without a
					// ConcurrentModificationException.
					it.remove();
				}
			}
		}

		// A false result leaves the unmatched entries in toCheck, so repeated calls with other
		// entities can consume the rest.
		return toCheck.isEmpty();
	}

	/**
	 * 获取二分任务和任务过程的映射
	 *
	 * @param subTaskIds 二分任务id
	 * @return 二分任务和任务过程
	 */
	public static Map<Long, Set<Long>> getSubTaskRelTaskProcess(Set<Long> subTaskIds) {
		// Groups task process ids by their task id; a task with no task process gets no entry.
		Map<Long, Set<Long>> subTaskRelTaskProcess = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess",
				"id,task.id", new QFilter("task", QCP.in, subTaskIds).toArray(), null)) {
			// The null check means a null DataSet yields an empty map instead of an exception.
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				Set<Long> taskProcessIds = subTaskRelTaskProcess.computeIfAbsent(row.getLong("task.id"),
						e -> new HashSet<>());
				taskProcessIds.add(row.getLong("id"));
			}
		}
		return subTaskRelTaskProcess;
	}

	/**
	 * 获取任务过程和填报任务的映射关系
	 *
	 * @param taskProcessIds 任务过程id
	 * @return 任务过程和填报任务的映射关系
	 */
	public static Map<Long, Long> getTaskProcessToReportProcessMap(Set<Long> taskProcessIds) {
		// Maps each task process id to the report process with the same entity, template, period,
		// version and data type, in two passes: read the task processes and build keys, then query
		// report processes and look up the same keys.
		Map<Long, Long> taskProcessToReportProcessMap = new HashMap<>(16);
		Set<Long> entityIds = new HashSet<>(16);
		Set<Long> templateIds = new HashSet<>(16);
		Set<Long> yearIds = new HashSet<>(16);
		Set<Long> versionIds = new HashSet<>(16);
		Set<Long> dataTypeIds = new HashSet<>(16);
		// Key -> task process id; task processes sharing a key keep only the last id read.
		Map<String, Long> taskProcessMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("getTaskProcessToReportProcessMap", "eb_taskprocess",
				"id,org,template,task.tasklist.year as period,task.tasklist.version as version,task.tasklist.datatype as datatype",
				new QFilter("id", QCP.in, taskProcessIds).toArray(), null)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				// The key below must stay built in the same format as groupKey in the second loop,
				// or no pair will match.
				entityIds.add(row.getLong("org"));
				templateIds.add(row.getLong("template"));
				yearIds.add(row.getLong("period"));
				versionIds.add(row.getLong("version"));
				dataTypeIds.add(row.getLong("datatype"));
				//实体id+模板id+期间id+版本+业务类型
				taskProcessMap.put(row.getString("org") +
						"_" +
						row.getLong("template") +
						"_" +
						row.getLong("period") +
						"_" +
						row.getString("version") +
						"_" +
						row.getString("datatype"), row.getLong("id"));
			}
		}
		// Each dimension is filtered by its own set, so rows for combinations no task process has
		// can come back; the key check below drops them.
		QFilter qFilter = new QFilter("entity", QCP.in, entityIds)
				.and("template", QCP.in, templateIds);
		qFilter.and("period", QCP.in, yearIds)
				.and("version", QCP.in, versionIds)
				.and("datatype", QCP.in, dataTypeIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("getTaskProcessToReportProcessMap", "eb_reportprocess",
				"id,entity,period,version,datatype,template", qFilter.toArray(), null)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				String groupKey = row.getString("entity") +
						"_" +
						row.getLong("template") +
						"_" +
						row.getLong("period") +
						"_" +
						row.getString("version") +
						"_" +
						row.getString("datatype");
				if (taskProcessMap.containsKey(groupKey)) {
					// If several report processes share one key, the last one read wins for that
					// task process.
					taskProcessToReportProcessMap.put(taskProcessMap.get(groupKey), row.getLong("id"));
				}
			}
		}
		return taskProcessToReportProcessMap;
	}
}
