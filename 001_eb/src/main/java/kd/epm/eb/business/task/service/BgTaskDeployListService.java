/*
 * Reads and validates budget task lists (eb_tasklist) and the sub-tasks under them (eb_task),
 * together with their dispatch records, linked templates, variable settings and report processes.
 * Most methods are stateless lookups through BusinessDataServiceHelper, QueryServiceHelper or
 * direct SQL on the epm route, so instances share no state. Variable checking runs from
 * checkVarInTemplate into checkVarAndRetErrMessage; there, period variables starting with @NextY,
 * @BaseY or @LastY all count as @BaseY. For prerequisite control, checkTaskMonitorComplete flags
 * sub-tasks whose monitoring is only partly set, and checkCircle finds dependency loops.
 * checkTaskMonitor throws KDBizException when predecessor reports do not have the status a
 * sub-task requires.
 */
package kd.epm.eb.business.task.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.MonitorOperationEnum;
import kd.epm.eb.common.enums.task.PreTaskStatusEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务清单业务层次
 */
public class BgTaskDeployListService {
	private static final Log log = LogFactory.getLog(BgTaskDeployListService.class);

	/**
	 * Returns a new object on every call rather than a shared one; this works because the class
	 * keeps no instance fields.
	 */
	public static BgTaskDeployListService getInstance() {
		return new BgTaskDeployListService();
	}

	/**
	 * Field list loaded by both getTaskPackageData overloads; a field missing here is not loaded
	 * on the returned task list objects.
	 */
	public static String TASK_PACKAGE_SELECT_FIELD = "id,name,number,datatype,year,version,orgview,creater,createdate,modifier,modifydate,group,catalog,bizmodel,model,description,org,state";

	/**
	 * 获得任务包新数据
	 *
	 * @param qFilters
	 * @return
	 */
	public DynamicObject[] getTaskPackageData(List<QFilter> qFilters) {
		// A null or empty filter list yields an empty array instead of a load with no conditions,
		// which would return every task list.
		if (qFilters == null || qFilters.size() < 1) {
			return new DynamicObject[0];
		}

		// Results come newest first by modifydate.
		return BusinessDataServiceHelper.load("eb_tasklist", TASK_PACKAGE_SELECT_FIELD, qFilters.toArray(new QFilter[0])
				, "modifydate desc");
	}

	/**
	 * 获取指定条数据
	 *
	 * @param modeId
	 * @param taskPackageId
	 * @return
	 */
	public DynamicObject getTaskPackageData(Long modeId, Long taskPackageId) {
		// Both model and id must match, so a package id that belongs to another model finds
		// nothing.
		QFBuilder qf = new QFBuilder("model", "=", modeId);
		qf.add("id", "=", taskPackageId);
		return BusinessDataServiceHelper.loadSingle("eb_tasklist", TASK_PACKAGE_SELECT_FIELD, qf.toArrays());
	}


	/**
	 * 打开一个任务包中的任务集合
	 *
	 * @param model
	 * @param taskPackage
	 * @return
	 */
	public DynamicObject[] getSubTaskData(long model, long taskPackage) {
		// Uses the default field list from getSubTaskSelectFiled, which includes the monitoring
		// fields read by checkTaskMonitorComplete.
		return getSubTaskData(model, taskPackage, getSubTaskSelectFiled());
	}

	public DynamicObject[] getSubTaskData(long model, long taskPackage, String selectFiled) {
		QFBuilder qf = new QFBuilder("model", "=", model);
		qf.add("tasklist", "=", taskPackage);
		// Sorted by taskseq ascending, the same column getSubMaxSeq reads to find the highest
		// sequence.
		return BusinessDataServiceHelper.load("eb_task", selectFiled
				, qf.toArrays(), "taskseq");
	}

	public Map<Object, DynamicObject> getSubTaskDataMap(long model, long taskPackage) {
		QFBuilder qf = new QFBuilder("model", "=", model);
		qf.add("tasklist", "=", taskPackage);
		// loadFromCache gives a map keyed by id; a null or empty result is replaced by an empty
		// LinkedHashMap, so callers can iterate without a null check.
		Map<Object, DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache("eb_task", qf.toArrays());
		if (tasks == null || tasks.size() == 0) {
			return new LinkedHashMap<>(16);
		} else {
			return tasks;
		}
	}

	/**
	 * 获取指定一条任务数据信息
	 *
	 * @param subTaskId
	 * @return
	 */
	public DynamicObject getSubTaskData(long subTaskId) {
		QFBuilder qf = new QFBuilder("id", "=", subTaskId);
		// Filters by id only, without the model condition used by the other sub-task lookups.
		return BusinessDataServiceHelper.loadSingle("eb_task", getSubTaskSelectFiled()
				, qf.toArrays());
	}

	/**
	 * 获取最大序号
	 *
	 * @param model
	 * @param taskPackage
	 * @return
	 */
	public Integer getSubMaxSeq(long model, long taskPackage) {
		QFBuilder qf = new QFBuilder("model", "=", model);
		qf.add("tasklist", "=", taskPackage);
		// Sorted descending, so the first row carries the largest taskseq; for sequences 1, 3, 2
		// the result is 3, and a package with no sub-tasks gives 0.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "taskseq", qf.toArrays(), "taskseq desc");
		if (query != null && query.size() > 0) {
			return query.get(0).getInt("taskseq");
		}
		return 0;
	}

	/**
	 * 是否存在一条数据
	 *
	 * @param subTaskId
	 * @return
	 */
	public boolean existCurSubTask(long subTaskId) {
		QFBuilder qf = new QFBuilder("id", "=", subTaskId);
		// Existence check by id only; it does not check model or package.
		return QueryServiceHelper.exists("eb_task", qf.toArrays());
	}

	//获取子任务选择字段
	private String getSubTaskSelectFiled() {
		// relytasks, monitorop and pretaskstatus in this list are the three fields that
		// checkTaskMonitorComplete compares.
		StringBuilder selectFiled = new StringBuilder();
		//基础字段
		selectFiled.append("id,name,number,tasklist,model,begintime,time,deadline,creater,createdate,modifier,modifydate,relytasks,isclosed,approvaltype,description,tasktemplate,entryentity,entryentity.templateid,group,taskseq");
		selectFiled.append(",monitorop,pretaskstatus");
		return selectFiled.toString();
	}


	/**
	 * 获取存在子任务的任务包ID
	 *
	 * @param taskPackageData
	 * @return
	 */
	public Set<Long> getExistSubTask(DynamicObject[] taskPackageData) {
		// Collects the ids of packages that have at least one sub-task; the set keeps one entry
		// per package. For packages 10, 11 and 12, where 10 has two sub-tasks and 12 has one, the
		// result is {10, 12}.
		Set<Long> existSubTaskId = new HashSet<>(10);
		List<Long> taskPackageIds = new ArrayList<>(10);
		if (taskPackageData != null && taskPackageData.length > 0) {
			for (DynamicObject taskPackage : taskPackageData) {
				taskPackageIds.add(taskPackage.getLong("id"));
			}
		}

		// Skips the query when no package ids were given and returns the empty set.
		if (taskPackageIds.size() > 0) {
			DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,tasklist", new QFilter("tasklist", "in", taskPackageIds).toArray());
			if (query != null && query.size() > 0) {
				for (DynamicObject subTask : query) {
					existSubTaskId.add(subTask.getLong("tasklist"));
				}
			}
		}

		return existSubTaskId;
	}

	/**
	 * 判断时候否存在子任务
	 *
	 * @param model
	 * @param taskPackageId
	 * @return
	 */
	public Boolean existSubTask(Long model, Long taskPackageId) {
		// Scoped by both model and package, unlike the id-only check in existCurSubTask.
		QFilter qFilter = new QFilter("model", "=", model);
		qFilter.and("tasklist", "=", taskPackageId);
		return QueryServiceHelper.exists("eb_task", qFilter.toArray());
	}


	public DynamicObject[] getTaskDisPatchSaveData(Long taskPackageId) {
		// Dispatch records are selected by the package id in the task field; each record points to
		// its sub-task through taskid.
		return BusinessDataServiceHelper.load("eb_taskdispatchsave",
				"id,taskid,executors,supervisor,distorg",
				new QFilter("task", "=", taskPackageId).toArray());
	}


	public Map<Long, Map<String, String>> getSubTaskDisPatchInfo(Long taskPackageId) {
		// Builds display text per sub-task id: comma-joined names of dispatch orgs, executors and
		// supervisors, merged across all of that sub-task's dispatch records.
		Map<Long, Map<String, String>> subTaskDisPatchInfo = new HashMap<>(16);
		DynamicObject[] taskDisPatchSaveData = getTaskDisPatchSaveData(taskPackageId);
		if (taskDisPatchSaveData == null || taskDisPatchSaveData.length == 0) {
			return subTaskDisPatchInfo;
		}
		// Groups records by sub-task id, so several dispatch rows for one sub-task (one per org,
		// for example) fold into a single entry.
		Map<Long, List<DynamicObject>> subTaskGroup = Arrays.stream(taskDisPatchSaveData)
				.collect(Collectors.groupingBy(e -> e.getLong("taskid.id")));
		subTaskGroup.forEach((subTaskId, disPatchInfos) -> {
			Set<Long> orgIds = new HashSet<>(16);
			Set<Long> executorIds = new HashSet<>(16);
			Set<Long> supervisorIds = new HashSet<>(16);
			List<String> orgNames = new ArrayList<>(16);
			List<String> executorNames = new ArrayList<>(16);
			List<String> supervisorNames = new ArrayList<>(16);

			for (DynamicObject disPatchInfo : disPatchInfos) {
				// 分配组织
				if (disPatchInfo.get("distorg") != null) {
					// Only a non-null distorg contributes a name. Set.add returns false for an id
					// already seen, so each name appears once in first-seen order; records for
					// orgs A, B, A give "A,B".
					long orgId = disPatchInfo.getLong("distorg.id");
					if (orgIds.add(orgId)) {
						orgNames.add(disPatchInfo.getString("distorg.name"));
					}
				}
				// 执行者
				DynamicObjectCollection executors = disPatchInfo.getDynamicObjectCollection("executors");
				// executors is a multi-valued base data collection; fbasedataid_id holds each
				// referenced executor's id and is used for de-duplication.
				if (CollectionUtils.isNotEmpty(executors)) {
					for (DynamicObject executor : executors) {
						long executorId = executor.getLong("fbasedataid_id");
						if (executorIds.add(executorId)) {
							executorNames.add(executor.getString("fbasedataid.name"));
						}
					}
				}
				// 督察人
				DynamicObjectCollection entryEntity = disPatchInfo.getDynamicObjectCollection("entryentity");
				// Supervisors come from the entryentity rows of each record and are de-duplicated
				// by supervisor id in the same way.
				if (CollectionUtils.isNotEmpty(entryEntity)) {
					for (DynamicObject object : entryEntity) {
						long supervisorId = object.getLong("supervisor.id");
						if (supervisorIds.add(supervisorId)) {
							supervisorNames.add(object.getString("supervisor.name"));
						}
					}
				}
			}

			// Each entry always carries all three keys; a key whose names are all absent holds an
			// empty string.
			Map<String, String> info = new HashMap<>(3);
			info.put("disPatchOrg", String.join(",", orgNames));
			info.put("executor", String.join(",", executorNames));
			info.put("supervisor", String.join(",", supervisorNames));
			subTaskDisPatchInfo.put(subTaskId,info);
		});


		return subTaskDisPatchInfo;
	}

	/**
	 * 获取子任务关联模板
	 *
	 * @param subTaskIds
	 * @return
	 */
	public Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplates(Set<Long> subTaskIds, Long modelId) {
		// LinkedHashMap plus the SQL ordering by fid, fseq keeps tasks in id order and each task's
		// templates in their configured sequence.
		Map<Long, Map<Long, RelTemplateDto>> taskRelTemplateDtos = new LinkedHashMap<>(16);
		// 维度缓存管理类
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		// Template ids from every row are gathered so that names, numbers and variables are
		// fetched in one batch each.
		Set<Long> templateIds = new HashSet<>(16);
		// Reads the template links of all given sub-tasks in a single query against
		// t_eb_taskreftemplate.
		try (DataSet ds = DB.queryDataSet("getSubTaskRelTemplates", DBRoute.of("epm")
				, "select fid,fentryid,ftemplatetype,ftemplateid from t_eb_taskreftemplate where fid in ("
						+ StringUtils.join(subTaskIds.toArray(), ",")
						+ ") order by fid,fseq")) {
			while (ds.hasNext()) {
				Row next = ds.next();
				Long taskId = next.getLong("fid");
				Long templateId = next.getLong("ftemplateid");
				String templateType = next.getString("ftemplatetype");
				RelTemplateDto relTemplateDto = new RelTemplateDto();
				relTemplateDto.setTaskId(taskId);
				relTemplateDto.setId(templateId);
				relTemplateDto.setType(templateType);
				// The inner map is created on the first row of each task; if one task lists a
				// template twice, the later row replaces the earlier DTO.
				Map<Long, RelTemplateDto> relTemplateDtos = taskRelTemplateDtos.computeIfAbsent(taskId, e -> new LinkedHashMap<>(16));
				relTemplateDtos.put(templateId, relTemplateDto);
				templateIds.add(templateId);
			}
		}
		// With no links at all, the method returns before the template and variable lookups.
		if (taskRelTemplateDtos.size() < 1) {
			return taskRelTemplateDtos;
		}
		Map<Long, String> templateNames = new HashMap<>(16);
		Map<Long, String> templateNumbers = new HashMap<>(16);
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "in", templateIds));
		// Templates not found here leave the DTO's name and number null; the type stays as read
		// from the link table.
		DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity",
				"id, name, number,templatetype", builder.toArrays());
		if (templates != null && templates.length > 0) {
			for (DynamicObject template : templates) {
				long templateId = template.getLong("id");
				templateNames.put(templateId, template.getString("name"));
				templateNumbers.put(templateId, template.getString("number"));
			}
		}
		// 获取模板所设置的变量
		Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(templateIds);

		// Variable info maps each template id to its dimension number and variable numbers;
		// getTemplateVariable turns it into display text using the model cache.
		taskRelTemplateDtos.forEach((taskId, taskTemplates) -> {
			if (taskTemplates != null && taskTemplates.size() > 0) {
				taskTemplates.forEach((templateId, relTemplateDto) -> {
					relTemplateDto.setName(templateNames.get(templateId));
					relTemplateDto.setNumber(templateNumbers.get(templateId));
					relTemplateDto.setTemplateVar(getTemplateVariable(orCreate, templateVarInfo.get(templateId)));
				});
			}
		});
		return taskRelTemplateDtos;
	}

	public Map<Long, RelTemplateDto> getSubTaskRelTemplates(IModelCacheHelper orCreate, Long modeId, List<Long> tempIds, Long taskId) {
		// Builds DTOs for one task straight from template ids. Templates outside modeId are
		// filtered out and do not appear in the result. Type comes from the template's
		// templatetype field.
		Map<Long, RelTemplateDto> relTemplateDtoMap = new LinkedHashMap<>(16);

		// Variable info is loaded for every given id, before the model filter is applied.
		Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(new HashSet<>(tempIds));
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "in", tempIds));
		builder.add(new QFilter("model", "=", modeId));
		DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity",
				"id, name, number,templatetype", builder.toArrays());
		if (templates != null && templates.length > 0) {
			for (DynamicObject template : templates) {
				long templateId = template.getLong("id");
				// computeIfAbsent keeps one DTO per template id even if the load returns the same
				// id again.
				RelTemplateDto relTemplateDto = relTemplateDtoMap.computeIfAbsent(templateId, e -> new RelTemplateDto());
				relTemplateDto.setId(templateId);
				relTemplateDto.setTaskId(taskId);
				relTemplateDto.setType(template.getString("templatetype"));
				relTemplateDto.setName(template.getString("name"));
				relTemplateDto.setNumber(template.getString("number"));
				relTemplateDto.setTemplateVar(getTemplateVariable(orCreate, templateVarInfo.get(templateId)));
			}
		}


		return relTemplateDtoMap;
	}


	/**
	 * 填报变量
	 *
	 * @param orCreate
	 * @param templateVars
	 * @return
	 */
	public String getTemplateVariable(IModelCacheHelper orCreate, Map<String, List<String>> templateVars) {
		// Produces "DimensionName:var1,var2;" for each dimension that has variables, with
		// dimension names resolved through the model cache; null or empty input gives an empty
		// string. For {Account: [v1, v1, v2]} the result is the Account dimension's name, then
		// ":v1,v2;".
		StringBuilder variable = new StringBuilder();
		if (templateVars == null || templateVars.size() == 0) {
			return variable.toString();
		}

		for (Map.Entry<String, List<String>> entry : templateVars.entrySet()) {
			String dimNumber = entry.getKey();
			List<String> varList = entry.getValue();
			// Dimensions whose list is empty add nothing to the text.
			if (CollectionUtils.isEmpty(varList)) {
				continue;
			}
			// The HashSet drops duplicate variable numbers, but the order of variables within one
			// dimension is not fixed.
			Set<String> varSet = new HashSet<>(varList);
			Dimension dimension = orCreate.getDimension(dimNumber);
			variable.append(dimension.getName());
			variable.append(":");
			variable.append(String.join(",", varSet));
			variable.append(";");
		}
		return variable.toString();
	}

	public Map<String, List<String>> getTemplateVars(List<Long> templateIds) {
		// Merges the per-template variable maps into one map of dimension number to variable
		// numbers through TemplateVarUtil.mergeVariables; a null source gives an empty map.
		Map<String, List<String>> variables = new HashMap<>(16);
		Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds);
		if (variablesInDataset == null) {
			return variables;
		}
		TemplateVarUtil.mergeVariables(variablesInDataset, variables);
		return variables;
	}


	/**
	 * 同名检测
	 *
	 * @param modelId
	 * @param year
	 * @param version
	 * @param datatype
	 * @param catLogName
	 * @param id
	 * @return
	 */
	public boolean existSameTaskCatLogName(Long modelId, Long year, Long version, Long datatype, String catLogName, Long id) {
		// Same-name check is scoped to model, year, version and data type. The id != condition
		// excludes the record being edited, so saving a record under its own name does not count
		// as a clash.
		QFBuilder qb = new QFBuilder();
		qb.add("model", "=", modelId);
		qb.add("year", "=", year);
		qb.add("version", "=", version);
		qb.add("datatype", "=", datatype);
		qb.add("catalog", "=", catLogName);
		qb.add(new QFilter("id", "!=", id));
		return QueryServiceHelper.exists("eb_tasklist", qb.toArrays());
	}


	public boolean existSameSubTaskName(Long modelId, Long taskPackId, String name, Long id) {
		// Same pattern for sub-task names within one package: pass the sub-task's own id to
		// exclude it from the match.
		QFBuilder qb = new QFBuilder();
		qb.add("model", "=", modelId);
		qb.add("tasklist", "=", taskPackId);
		qb.add("name", "=", name);
		qb.add(new QFilter("id", "!=", id));
		return QueryServiceHelper.exists("eb_task", qb.toArrays());
	}

	/**
	 * 获取原任务的开始时间
	 *
	 * @param taskId
	 * @return
	 */
	public Date getOldBeginTime(Long taskId) {
		// Returns null when no task has this id; otherwise returns the stored begin time.
		DynamicObject oldTask = QueryServiceHelper.queryOne(
				"eb_task",
				"id,number,begintime",
				new QFilter[]{new QFilter("id", "=", taskId)});
		if (oldTask != null) {
			return oldTask.getDate("begintime");
		}
		return null;
	}

	public String checkVarInTemplate(BizModel model, DynamicObjectCollection varListEntries, List<Long> templateIds) {
		// Returns null when the isNeedVar switch is off, an empty string when nothing is missing,
		// and otherwise a combined error message.
		if (!(TemplateVarCommonUtil.checkIsVar("isNeedVar", ""))) {
			return null;
		}
		// taskVariable collects the variables the task actually sets, per dimension number;
		// accountVarMember keeps member JSON for account-dimension variables.
		Map<String, List<String>> taskVariable = new HashMap<>(16);
		Map<String, Map<String, Object>> accountVarMember = new HashMap<>(16);
		for (DynamicObject entry : varListEntries) {
			// An entry counts only when dimension, variable number and a non-empty variable value
			// are all present; a variable without a value is treated as not set.
			if (entry.get("dimension") != null && entry.get("variablenumber") != null && entry.get("variable") != null && !StringUtils.isEmpty(entry.get("variable").toString())) {
				String dimension = entry.getString("dimension.number");
				String varNum = entry.getDynamicObject("variablenumber").getString("number");
				// For the Account dimension, the parsed member JSON is also kept so that
				// checkAccountVarByMember can check the members, not just the presence of the
				// variable.
				if (SysDimensionEnum.Account.getNumber().equals(dimension)) {
					String memberJson = entry.getString("variablejson");
					accountVarMember.put(varNum, SerializationUtils.fromJsonString(memberJson, Map.class));
				}
				// Gets or creates the list for this dimension, then stores it back.
				List<String> var = taskVariable.get(dimension);
				if (var == null) {
					var = new ArrayList<>(16);
				}
				var.add(varNum);
				taskVariable.put(dimension, var);
			}
		}

		Map<String, List<String>> variables = new HashMap<>(16);
		// Collects the variables the given templates use, per template.
		Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds);
		// When the templates yield no variable info, there is nothing to check and the result is
		// an empty string.
		if (variablesInDataset == null) {
			return "";
		}
		TemplateVarUtil.mergeVariables(variablesInDataset, variables);
		// The task's set variables are the first argument and the templates' required variables
		// are the second; the result holds what the templates need but the task lacks.
		Map<String, Set<String>> needFillValueVariableMes = checkVarAndRetErrMessage(taskVariable, variables);
		String checkVar = TemplateVarCommonUtil.getErrorMessage(needFillValueVariableMes, false);
		String checkAccount = TemplateVarCommonUtil.checkAccountVarByMember(accountVarMember, variablesInDataset, model.getId());
		if (StringUtils.isEmpty(checkVar) && StringUtils.isEmpty(checkAccount)) {
			return "";
		}
		String errInfo;

		// Picks whichever message is non-empty.
		if (StringUtils.isEmpty(checkVar)) {
			errInfo = checkAccount;
		} else if (StringUtils.isEmpty(checkAccount)) {
			errInfo = checkVar;
		} else {
			// When both checks fail, the final character of checkVar is dropped and the two
			// messages are joined with a full-width semicolon.
			errInfo = checkVar.substring(0, checkVar.length() - 1) + "；" + checkAccount;
		}
		return errInfo;
	}

	/**
	 * 检查是否已经设置变量，并且返回缺失变量的信息
	 *
	 * @param taskListVariable 任务变量 Map<维度号码，变量List>
	 * @param taskVariable     报表中变量 Map<维度号码，变量List>
	 * @return
	 */
	public Map<String, Set<String>> checkVarAndRetErrMessage(Map<String, List<String>> taskListVariable, Map<String, List<String>> taskVariable) {
		// Returns null when the switch is off, unlike the empty map returned when nothing is
		// missing; callers must handle both.
		if (!(TemplateVarCommonUtil.checkIsVar("isNeedVar", ""))) {
			return null;
		}
		Map<String, Set<String>> needFillValueVariable = new HashMap<>(16);
		// With no required variables, the result is the empty map, meaning nothing is missing.
		if (taskVariable == null || taskVariable.size() == 0) {
			return needFillValueVariable;
		}
		for (Map.Entry<String, List<String>> variable : taskVariable.entrySet()) {
			String dimension = variable.getKey();
			// tmp gathers the missing variable numbers for this one dimension; being a set, each
			// is reported once.
			Set<String> tmp = new HashSet<>(variable.getValue().size());
			List<String> taskVarList = taskListVariable.get(dimension);
			for (String varNumber : variable.getValue()) {
				// On the budget period dimension, any variable starting with @NextY, @BaseY or
				// @LastY is satisfied by @BaseY alone. If @BaseY is not set, it is reported once
				// as @BaseY. For example, a template using both an @NextY variable and an @LastY
				// variable, on a task with no period variable, gives {BudgetPeriod: {@BaseY}}.
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) && (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY"))) {
					if (taskVarList != null && taskVarList.contains("@BaseY")) {
						continue;
					}

					tmp.add("@BaseY");
				} else {
					// Any other variable must appear by its exact number in the task's list for
					// the same dimension.
					if (taskVarList != null && taskVarList.contains(varNumber)) {
						continue;
					}
					tmp.add(varNumber);
				}
			}

			// Dimensions with nothing missing are left out, so an empty result means every
			// required variable is set.
			if (!tmp.isEmpty()) {
				needFillValueVariable.put(dimension, tmp);
			}
		}

		return needFillValueVariable;
	}

	public String getNeedFillValueVariableMes(Map<String, Set<String>> needFillValueVariableMes, IModelCacheHelper modelCache) {
		// Formats the missing-variable map as "DimensionName:v1,v2;  " per dimension, with two
		// spaces after each semicolon; null or empty input gives an empty string.
		if (needFillValueVariableMes == null || needFillValueVariableMes.size() == 0) {
			return "";
		}
		StringBuilder mes = new StringBuilder();
		for (Map.Entry<String, Set<String>> entry : needFillValueVariableMes.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> varNumbers = entry.getValue();
			String dimName = modelCache.getDimension(dimNumber).getName();
			mes.append(dimName);
			mes.append(":");
			mes.append(StringUtils.join(varNumbers.toArray(), ","));
			mes.append(";  ");
		}
		return mes.toString();
	}

	public List<Map<String, Object>> getCurVariableInfo(Long curTaskPackageId) {
		List<Map<String, Object>> datas = new ArrayList<>(16);
		// Reads a package's variable settings in entry order (fseq). Each row becomes a map with
		// keys dimension, variable, variableValue and variableJson. The first two hold the raw
		// column values, and the last two are read as strings.
		String sqlPart = "select fdimension,fvariablenumber,fvariable,fvariablejsontext from " +
				"t_eb_taskvariableset" +
				" where fid = ? order by fseq;";
		try (DataSet rows = DB.queryDataSet("getCurVariableInfo", DBRoute.of("epm"),
				sqlPart, new Object[]{curTaskPackageId})) {
			while (rows.hasNext()) {
				Map<String, Object> data = new HashMap<>(16);
				Row memberRow = rows.next();
				data.put("dimension", memberRow.get("fdimension"));
				data.put("variable", memberRow.get("fvariablenumber"));
				data.put("variableValue", memberRow.getString("fvariable"));
				data.put("variableJson", memberRow.getString("fvariablejsontext"));
				datas.add(data);
			}
		}
		return datas;
	}

	public Map<String, List<String>> getTemplateVariable(List<Long> templateIds) {
		// Merges the variables used by the given templates into one map of dimension number to
		// variable numbers; a null source gives an empty map.
		Map<String, List<String>> variables = new HashMap<>(16);
		Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds);
		if (variablesInDataset == null) {
			return variables;
		}
		TemplateVarUtil.mergeVariables(variablesInDataset, variables);
		return variables;
	}

	public Map<String, Long> getVariablesId(Set<String> varNumbers, Long modelId) {
		Map<String, Long> variableIdMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Period-style numbers are normalized to @BaseY before the query. A request for an @NextY
		// variable therefore comes back under the key "dimension_@BaseY", not under its own
		// number.
		Set<String> varNumbers1 = varNumbers.stream().map(e -> {
			if (e.startsWith("@NextY") || e.startsWith("@BaseY") || e.startsWith("@LastY")) {
				return "@BaseY";
			} else {
				return e;
			}
		}).collect(Collectors.toSet());
		qFilter.and("number", "in", varNumbers1);
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"getVariablesId", "eb_periodvariable"
				, "id,number,dimension.number", qFilter.toArray(), "dimension")) {
			if (ds != null) {
				while (ds.hasNext()) {
					Row row = ds.next();
					// The key is "dimensionNumber_variableNumber" and the value is the variable's
					// id; a later row with the same key overwrites an earlier one.
					variableIdMap.put(row.getString("dimension.number") + "_" + row.getString("number"), row.getLong("id"));
				}
			}
		}
		return variableIdMap;
	}

	public Long getUserInItDefaultPeriod(Long modelId, Long bizModelId) {
		// Either id being empty yields null.
		if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) {
			return null;
		}
		// 最近修改的任务清单
		String sqlPart = "select fyearid from " +
				"t_eb_tasklist" +
				" where fmodelid = ? and fbizmodelid = ? order by fmodifydate desc;";

		// Uses the year of the most recently modified task list for this model and business model;
		// no such list yields null.
		try (DataSet rows = DB.queryDataSet("getUserInItDefaultPeriod", DBRoute.of("epm"),
				sqlPart, new Object[]{modelId, bizModelId})) {
			if (!rows.hasNext()) {
				return null;
			}
			Row next = rows.next();
			// Column 0 is fyearid, the only selected column.
			return next.getLong(0);
		}
	}

	public DynamicObjectCollection getHasDataTaskPagePeriods(Long modelId, Long bizModelId) {
		// Returns null, not an empty collection, when either id is empty.
		if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) {
			return null;
		}
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("bizmodel", "=", bizModelId);
		// One row per task list, newest first, so the same year can appear more than once when
		// several lists share it.
		return QueryServiceHelper.query("eb_tasklist", "year.id,year.name", qFilter.toArray(), "modifydate desc");
	}

	/**
	 * 获取指定任务关联的且具备数据的模板
	 *
	 * @param taskId
	 * @return
	 */
	public Set<Long> getTaskProcessTemplateIds(Long taskId) {
		Set<Long> templateIds = new HashSet<>(16);
		// A null or zero task id yields an empty set without querying.
		if (taskId == null || taskId == 0) {
			return templateIds;
		}

		// group by returns each template once, even when it has many process rows.
		String sql = "select ftemplateid from t_eb_taskprocess where ftaskid = ? group by ftemplateid";
		try (DataSet rst = DB.queryDataSet("queryTaskProcess", DBRoute.of("epm"), sql, new Object[]{taskId})) {
			while (rst.hasNext()) {
				Row row = rst.next();
				// Rows whose template id is 0 are skipped.
				if (row.getLong("ftemplateid") != 0) {
					templateIds.add(row.getLong("ftemplateid"));
				}
			}
		}
		return templateIds;
	}


	/**
	 * 校验是否有环
	 *
	 * @param relMap
	 * @return
	 */
	public boolean checkCircle(Map<Object, Set<Object>> relMap) {
		// relMap maps each node to the set of nodes it relates to. The check returns true as soon
		// as a walk from any key leads back to that key. {A:{B}, B:{A}} returns true; {A:{B},
		// B:{C}} returns false.
		for (Map.Entry<Object, Set<Object>> entry : relMap.entrySet()) {
			Object headNode = entry.getKey();
			Set<Object> relNodes = entry.getValue();
			if (checkCircle(headNode, relMap, relNodes)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * 判断是否存在环
	 *
	 * @param headNode
	 * @param relMap
	 * @param relNodes
	 * @return
	 */
	public boolean checkCircle(Object headNode, Map<Object, Set<Object>> relMap, Set<Object> relNodes) {
		// Each head node starts with a fresh visited set, so nodes seen while walking from one
		// head do not block the walk from another.
		return checkCircle(headNode, relMap, relNodes, new HashSet<>());
	}

	private boolean checkCircle(Object headNode, Map<Object, Set<Object>> relMap, Set<Object> relNodes, Set<Object> visited) {
		// Walks successors depth-first, looking for a path that leads back to headNode. Each node
		// is expanded at most once, so a cycle that does not pass through headNode ends the walk;
		// the outer overload starts a walk from every key.
		if (relNodes == null || relNodes.size() <= 0) {
			return false;
		}

		// 环存在
		if (relNodes.contains(headNode)) {
			return true;
		}

		for (Object relNode : relNodes) {
			// visited.add returns false for a node already expanded, which ends the walk on shared
			// or looping branches. A node with no entry in relMap passes null and returns false at
			// the top.
			if (visited.add(relNode) && checkCircle(headNode, relMap, relMap.get(relNode), visited)) {
				return true;
			}
		}

		return false;
	}


	public Long getDefaultViewId(Long modelId, Long bizModelId, Long taskListId) {
		// 默认组织视图处理
		// 0、优先任务清单上设置的默认组织视图
		// 1、分配状态为1的执行组织所在组织视图
		// 2、分配状态为0的执行组织所在组织视图
		// 3、业务模型关联的组织视图
		Long taskListOrgViewId = getTaskListOrgViewId(taskListId);
		// A non-empty org view set on the task list itself takes priority over everything else.
		if (IDUtils.isNotEmptyLong(taskListOrgViewId)) {
			return taskListOrgViewId;
		}

		// The business model's org view for the entity dimension serves both as the filter in the
		// dispatch lookups and as the final fallback.
		Long bizModelRelOrgViewId = BusinessModelServiceHelper.getInstance()
				.getViewId(bizModelId, SysDimensionEnum.Entity.getNumber(), modelId);

		// 1
		DynamicObjectCollection taskDisPatchData = getSubTaskDisPatchData(taskListId, bizModelRelOrgViewId, "1");
		// The dispatch query returns at most one row, so the first element is the newest matching
		// record with status "1".
		if (CollectionUtils.isNotEmpty(taskDisPatchData)) {
			return taskDisPatchData.get(0).getLong("orgview");
		}

		// 2
		DynamicObjectCollection taskDisPatchStashData = getSubTaskDisPatchData(taskListId, bizModelRelOrgViewId, "0");
		// Only when no status "1" record matches are records with status "0" tried, with the same
		// filters.
		if (CollectionUtils.isNotEmpty(taskDisPatchStashData)) {
			return taskDisPatchStashData.get(0).getLong("orgview");
		}

		// 3
		return bizModelRelOrgViewId;
	}

	public DynamicObjectCollection getSubTaskDisPatchData(Long taskListId, Long bizModelRelOrgViewId, String taskStatus) {
		// Matches dispatch records of the task list with the given status and a non-zero dispatch
		// org, whose org view is the business model's view or a child of it. Rows are ordered
		// newest first, then by org view, and limited to one row.
		QFilter qFilter = new QFilter("task", "=", taskListId);
		qFilter.and("taskstatus", "=", taskStatus);
		qFilter.and("distorg", "!=", 0L);
		qFilter.and(new QFilter("orgview", "=", bizModelRelOrgViewId).or("orgview.parent", "=", bizModelRelOrgViewId));
		return QueryServiceHelper.query("eb_taskdispatchsave", "orgview",
				qFilter.toArray(), "modifydate desc,orgview", 1);
	}

	public Long getTaskListOrgViewId(Long taskListId) {
		// Returns 0L rather than null when the task list is not found.
		DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "orgview"
				, new QFilter("id", "=", taskListId).toArray());
		if (query != null) {
			return query.getLong("orgview");
		}
		return 0L;
	}

	/**
	 * 模型是否开启任务权限过滤
	 *
	 * @param modelId
	 * @return
	 */
	public boolean isOpenTaskPermControl(Long modelId) {
		// An empty model id is treated as control being on.
		if (IDUtils.isEmptyLong(modelId)) {
			return true;
		}
		// The default stays true unless a stored parameter row sets tasklist_permcontrol.
		boolean isOpenTaskPermControl = true;
		String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
		DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql, new Object[] {17, modelId});
		try {
			while (ds!= null && ds.hasNext()){
				Row row = ds.next();
				Map<String,Object> paramMap = null;
				String paramJson = row.getString("fparams");
				if (StringUtils.isNotEmpty(paramJson)) {
					paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
					// Only a present key changes the result; if several rows match, the last
					// non-null value wins.
					if(paramMap.get("tasklist_permcontrol") != null) {
						isOpenTaskPermControl = (Boolean) paramMap.get("tasklist_permcontrol");
					}
				}
			}
		}finally {
			// The DataSet is closed in finally, so it is released even when JSON parsing or the
			// Boolean cast throws.
			if(ds != null){
				ds.close();
			}
		}
		return isOpenTaskPermControl;
	}


	/**
	 * 根据指派的时间进行排序
	 *
	 * @param qFilters
	 * @return
	 */
	public DynamicObject[] getTaskPackageDataOrderByAssignTime(List<QFilter> qFilters) {
		// Loads packages with the usual filters, then reorders them by their latest task process
		// activity.
		DynamicObject[] taskPackageData = getTaskPackageData(qFilters);
		Map<Long, DynamicObject> taskPackageDataMap =
				Arrays.stream(taskPackageData).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		List<DynamicObject> orderTaskPackageData = new ArrayList<>();
		// Process rows come newest first. The first row seen for a package fixes its position, and
		// removing the package from the map makes later rows for it be ignored. Processes for P2
		// (newest), P1 and then P2 again give the order P2, P1.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "task.tasklist",
				new QFilter("task.tasklist", "in", taskPackageDataMap.keySet()).toArray(), "modifydate desc");
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject object : query) {
				Long taskPackageId = object.getLong("task.tasklist");
				DynamicObject packageObject = taskPackageDataMap.get(taskPackageId);
				if (packageObject != null) {
					orderTaskPackageData.add(packageObject);
					taskPackageDataMap.remove(taskPackageId);
				}
			}
		}


		// Packages with no process rows follow, in the map's iteration order rather than by modify
		// date.
		if (taskPackageDataMap.size() > 0) {
			orderTaskPackageData.addAll(taskPackageDataMap.values());
		}

		return orderTaskPackageData.toArray(new DynamicObject[0]);
	}


	public boolean isAssigned(Long subTaskId) {
		// A sub-task counts as assigned once any task process row references it.
		return QueryServiceHelper.exists("eb_taskprocess", new QFilter("task", "=", subTaskId).toArray());
	}


	/**
	 * 校验前置条件是否完整
	 *
	 * @param subTaskId
	 * @return
	 */
	public boolean checkSubTaskMonitorComplete(Long subTaskId) {
		// Loads the sub-task with the full field list, then applies the partial-configuration
		// check.
		DynamicObject subTaskData = getSubTaskData(subTaskId);
		return checkTaskMonitorComplete(subTaskData);
	}

	/**
	 * 校验前置条件是否完整
	 *
	 * @param taskPackageId
	 * @return
	 */
	public Set<String> checkSubTaskMonitorComplete(Long modelId, Long taskPackageId) {
		// Returns the names of sub-tasks in the package whose monitoring is partly configured; an
		// empty set means none are.
		Set<String> subTaskName = new HashSet<>(16);
		DynamicObject[] subTaskData = getSubTaskData(modelId, taskPackageId);
		if (subTaskData == null || subTaskData.length <= 0) {
			return subTaskName;
		}

		for (DynamicObject subTaskDatum : subTaskData) {
			if (checkTaskMonitorComplete(subTaskDatum)) {
				subTaskName.add(subTaskDatum.getString("name"));
			}
		}

		return subTaskName;
	}


	/**
	 * 前置任务监控信息只设置了一部分时返回true
	 *
	 * @param subTaskData
	 * @return
	 */
	public boolean checkTaskMonitorComplete(DynamicObject subTaskData) {
		// A null record counts as not partial.
		if (subTaskData == null) {
			return false;
		}

		MonitorOperationEnum monitorOp = MonitorOperationEnum.getEnumByValue(subTaskData.getString("monitorop"));
		PreTaskStatusEnum preTaskStatus = PreTaskStatusEnum.getEnumByValue(subTaskData.getString("pretaskstatus"));
		DynamicObjectCollection relyTasks = subTaskData.getDynamicObjectCollection("relytasks");
		// Returns false when all three of monitorop, pretaskstatus and relytasks are unset, and
		// false when all three are set; any mix returns true. Setting relytasks without a monitor
		// operation, for example, gives true.
		if (monitorOp == null && preTaskStatus == null && CollectionUtils.isEmpty(relyTasks)) {
			return false;
		} else return preTaskStatus == null || monitorOp == null || CollectionUtils.isEmpty(relyTasks);
	}


	public String getNameByIdAndEntityName(Long id, String entityName) {
		// Generic name lookup for any entity; an empty string is returned when no row has the id.
		String name = "";
		DynamicObject query = QueryServiceHelper.queryOne(entityName, "name",
				new QFilter("id", "=", id).toArray());
		if (query != null) {
			return query.getString("name");
		}
		return name;
	}


	/**
	 * 获取子任务名称
	 *
	 * @param taskIds
	 * @return
	 */
	public Map<Long, String> getSubTaskName(Set<Long> taskIds) {
		// A null or empty id set yields an empty map without querying.
		if (CollectionUtils.isNotEmpty(taskIds)) {
			DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,name"
					, new QFilter("id", "in", taskIds).toArray());
			if (CollectionUtils.isNotEmpty(query)) {
				return query.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
			}
		}

		return new HashMap<>(0);
	}

	public Map<String, String> getSubTaskDispatchOrgStatus(Set<Long> subTaskIds) {
		// Keys are "subTaskId_orgId" with the dispatch status as value; for sub-task 100
		// dispatched to org 200 the key is "100_200". A repeated pair keeps the last row's status.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave"
				, "taskid,distorg,taskstatus"
				, new QFilter("taskid", "in", subTaskIds).toArray());
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}

		Map<String, String> subTaskDispatchOrgStatus = new HashMap<>(query.size());
		for (DynamicObject object : query) {
			long distOrg = object.getLong("distorg");
			long subTaskId = object.getLong("taskid");
			String status = object.getString("taskstatus");
			subTaskDispatchOrgStatus.put(subTaskId + "_" + distOrg, status);
		}

		return subTaskDispatchOrgStatus;
	}

	/**
	 * 对子任务的报表执行操作时，检查前置报表是否符合要求
	 * 查询子任务的前置任务已关联的任务过程
	 * 然后判断前置任务的任务过程的状态是否满足子任务设置的前置任务状态
	 * 如果前置任务的任务过程的状态不符合要求，抛出异常：XXX任务，报表未提交，不能提交。
	 *
	 * @param subTaskIds
	 * @param reportOperation
	 */
	public void checkTaskMonitor(Long modelId, Set<Long> subTaskIds, ReportOperationEnum reportOperation) {
		// With no sub-tasks given, nothing is checked.
		if (CollectionUtils.isEmpty(subTaskIds)) {
			return;
		}
		// 查询出本次操作的任务
		DynamicObject[] query = BusinessDataServiceHelper.load("eb_task", "name,relytasks,monitorop,pretaskstatus",
				new QFilter("id", "in", subTaskIds).toArray());

		// Loads each sub-task's predecessors and monitoring settings; if none of the ids exist,
		// the check ends here.
		if (query == null || query.length == 0) {
			return;
		}

		// 记录所有的前置任务
		Set<Long> preTaskIds = new HashSet<>(16);
		// Collects every predecessor id across all the given sub-tasks, so process data is fetched
		// once for all of them.
		for (DynamicObject object : query) {
			DynamicObjectCollection relyTasks = object.getDynamicObjectCollection("relytasks");
			if (CollectionUtils.isNotEmpty(relyTasks)) {
				for (DynamicObject relyTask : relyTasks) {
					preTaskIds.add(relyTask.getLong("fbasedataid_id"));
				}
			}
		}

		// Without any predecessors there is nothing to check.
		if(preTaskIds.isEmpty()){
			return;
		}

		// 查询前置任务的任务流程
		Map<Long, Set<Long>> subTaskRelTaskProcessIds = ReportProcessUtil.getSubTaskRelTaskProcess(preTaskIds);
		// Maps each predecessor id to its task process ids; an empty map means no predecessor has
		// processes, so no check applies.
		if (subTaskRelTaskProcessIds.isEmpty()) {
			return;
		}

		// 组装查询前置任务
		QFilter taskProcessQFilter = new QFilter("task", "in", preTaskIds);
		// Statuses are keyed by process id as a string, which is why lookups below use
		// String.valueOf.
		Map<String, String> reportProcessStatus = ReportProcessUtil.getReportProcessStatus(modelId,
				taskProcessQFilter, false);
		if (reportProcessStatus.isEmpty()) {
			return;
		}

		// 依次判断前置任务
		for (DynamicObject subTask : query) {
			// Each sub-task is checked against its own predecessors and settings.
			DynamicObjectCollection preTasks = subTask.getDynamicObjectCollection("relytasks");
			MonitorOperationEnum monitorOp = MonitorOperationEnum.getEnumByValue(subTask.getString("monitorop"));
			PreTaskStatusEnum preTaskStatus = PreTaskStatusEnum.getEnumByValue(subTask.getString("pretaskstatus"));
			// A sub-task missing any of predecessors, monitor operation or required status imposes
			// no check, matching the partial case flagged by checkTaskMonitorComplete.
			if(CollectionUtils.isEmpty(preTasks) || monitorOp == null || preTaskStatus == null){
				continue;
			}
			// 监控时机为编辑和提交时，或监控时机为提交且当前操作为提交时才校验
			boolean case1 = monitorOp == MonitorOperationEnum.EDIT_AND_SUBMIT;
			// EDIT_AND_SUBMIT checks every operation; SUBMIT checks only when the current
			// operation is also SUBMIT.
			boolean case2 = monitorOp == MonitorOperationEnum.SUBMIT &&
					reportOperation == ReportOperationEnum.SUBMIT;
			if (!case1 && !case2) {
				continue;
			}
			for (DynamicObject preTask : preTasks) {
				// 判断状态是否一致,先获取状态
				Set<Long> preTaskProcessIds = subTaskRelTaskProcessIds.get(preTask.getLong("fbasedataid_id"));
				// A predecessor with no processes, or with no known status for any of them, does
				// not block the operation.
				if(CollectionUtils.isEmpty(preTaskProcessIds)){
					continue;
				}
				Set<String> preTaskRelProcessStatus = new HashSet<>(preTaskProcessIds.size());
				for (Long processId : preTaskProcessIds) {
					if (reportProcessStatus.containsKey(String.valueOf(processId))) {
						preTaskRelProcessStatus.add(reportProcessStatus.get(String.valueOf(processId)));
					}
				}
				if(CollectionUtils.isEmpty(preTaskRelProcessStatus)){
					continue;
				}
				// 根据处理做校验
				if(PreTaskStatusEnum.SUBMITTED == preTaskStatus){
					// For SUBMITTED, every status found for the predecessor's processes must be
					// UNDERWAY, COMPLETED or READONLY. A single other status throws, naming the
					// predecessor and the operation.
					Set<String> matchStatus = Sets.newHashSet(BgTaskStateEnum.UNDERWAY.getNumber(),
							BgTaskStateEnum.COMPLETED.getNumber(),
							BgTaskStateEnum.READONLY.getNumber());
					if(!matchStatus.containsAll(preTaskRelProcessStatus)){
						throw new KDBizException(ResManager.loadResFormat(
								"前置任务%1存在报表未提交，不能%2当前报表。",
								"BgTaskDeployListService_0", "epm-eb-business", preTask.getString("fbasedataid.name"), reportOperation.getName().getDescription()));
					}
				}else if(PreTaskStatusEnum.COMPLETED == preTaskStatus){
					// COMPLETED is stricter: only COMPLETED or READONLY statuses pass, so a
					// predecessor with an UNDERWAY process blocks the operation.
					Set<String> matchStatus = Sets.newHashSet(BgTaskStateEnum.COMPLETED.getNumber(),
							BgTaskStateEnum.READONLY.getNumber());
					if(!matchStatus.containsAll(preTaskRelProcessStatus)){
						throw new KDBizException(ResManager.loadResFormat(
								"前置任务%1存在报表未审核，不能%2当前报表。",
								"BgTaskDeployListService_1", "epm-eb-business", preTask.getString("fbasedataid.name"), reportOperation.getName().getDescription()));
					}
				}
			}
		}
	}

}
