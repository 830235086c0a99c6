/*
 * Resolves report template variables, such as @BaseY with an optional ".suffix" or "+n"/"-n"
 * offset, into real dimension member numbers, using variable values stored on scheme-assignment
 * records, report schemes, task lists, analysis-canvas items or rule-variable records. The loader
 * methods build a map from dimension number to a map keyed "variableNumber!variableName" whose
 * value is one member number, or a set of numbers for rule variables. The resolver methods match
 * the requested variable by number or name against those keys and substitute the configured value.
 * For the budget period dimension they then shift it by offsets read from eb_periodvariable and
 * the model member cache, or by TemplateVarCommonUtil.getOff. Private helpers report failure as a
 * string beginning "error!"; the public resolver turns that into VarException, while the
 * validation methods collect the messages per template. The only static state is the logger.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ReportVarUtil {
	
	private static Log log = LogFactory.getLog(ReportVarUtil.class);
	
	/**
	 * 传入变量对Var，获取取根据模型和变量取值转化成结果代码后的代码
	* @param modelid modelid
	* @param varNumber 变量代码
	* @param varDimenstion 变量所在维度
	* @param varValues varValues
	* @return java.lang.String
	 */
	
	public static String getRealDimByVar(Long modelid, String varNumber, String varDimenstion
			, Map<String, Map<String, String>> varValues) {
		// Numbers that are not variables, and calls made with no loaded values, come back
		// unchanged.
		String returnStr = varNumber;
		// TemplateVarCommonUtil.checkIsVar decides whether varNumber counts as a variable in this
		// dimension; when it says no, no lookup happens.
		if(!TemplateVarCommonUtil.checkIsVar(varNumber, varDimenstion)) {
			return returnStr;
		}
		
		//取得各个正式存取的变量数据
		if (varValues == null) {
			return returnStr;
		}
		
		// 变量取值根据，先取所有的变量的名字，然后根据数据匹配规则取值，
		Map<String, String> varValueMap = varValues.get(varDimenstion);
		
		// The message is built before the lookup so the same text serves both the
		// missing-dimension case below and every error string that getVarValue produces.
		String msg = ResManager.loadResFormat("报表上设置的%1维度变量%2没有设置值，请在任务、方案或组件中设置。",
				"ReportVarUtil_0","epm-eb-spread", varDimenstion, varNumber);
		// A null varValues is a passthrough above, but a non-null map without this dimension is
		// fatal. An empty map returned by getVarValueFromRptSchemeAssign therefore makes every
		// variable throw here.
		if (varValueMap == null || varNumber == null) {
			log.warn("变量配置值varValues:"+JsonUtils.getJsonString(varValues)+",varValueMap:"+
					JsonUtils.getJsonString(varValueMap)+"varNumber:"+varNumber);
			throw new VarException(msg);
		}
		 //替换为正常取数的值
		returnStr = getVarValue(modelid, varNumber, varValueMap, varDimenstion, msg);
		// getVarValue reports failures as "error!<message>"; the part after the first "!" becomes
		// the exception text. For example, "error!Variable X not set" throws "Variable X not set".
		if (returnStr.contains("!")) {
			returnStr = returnStr.split("!")[1];
			throw new VarException(returnStr);
		}
		return returnStr;
	}
	/**
	 * 传入变量对Var，获取取根据模型和变量取值转化成结果代码后的代码
	* @param modelid modelid
	* @param varNumber 变量代码
	* @param varDimenstion 变量所在维度
	* @param varValues varValues
	* @return java.util.Set<java.lang.String>
	 */
	public static Set<String> getRealDimByVar(Long modelid, String varNumber, String varDimenstion
			, Map<String, Map<String, Set<String>>> varValues,String msg) {

		// Set-valued variant for rule variables, where one variable may hold several values; the
		// result has one resolved number for each configured value.
		Set<String> returnStr = new HashSet<>(16);
		if(!TemplateVarCommonUtil.checkIsVar(varNumber, varDimenstion)) {
			returnStr.add(varNumber);
			return returnStr;
		}
		
		//取得各个正式存取的变量数据
		if (varValues == null) {
			returnStr.add(varNumber);
			return returnStr;
		}
		
		// 变量取值根据，先取所有的变量的名字，然后根据数据匹配规则取值，
		Map<String, Set<String>> varValueMap = varValues.get(varDimenstion);

		if (varValues == null || varValueMap == null || varNumber == null) {
			// msg is used as a String.format pattern that receives the dimension and then the
			// variable number.
			throw new VarException(String.format(msg, varDimenstion, varNumber));
		}
		//替换为正常取数的值
		returnStr = getVarValueByRule(modelid, varNumber, varValueMap, varDimenstion, msg);
		return returnStr;
	}
	
	/**
	 * 
	* @param processType processType
	* @param modelId modelId
	* @param processId processId
	* @param varFlagStr varFlagStr
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarValues( String processType,Long modelId, Long processId,String varFlagStr) {
		// Dispatch: REPORT treats processId as a scheme-assignment id, ANALYSIS treats it as a
		// canvas item id and ignores varFlagStr, and any other type, null included, treats it as a
		// task-process id.
		log.info("查询方案或任务变量配置传参:{processType:"+processType+",modelId:"+modelId
				+",processId:"+processId+",varFlagStr"+varFlagStr);
		if (ProcessTypeEnum.REPORT.getNumber().equals(processType)) {
			return getVarValueFromRptSchemeAssign(modelId, processId,varFlagStr);
		}
		else if (ProcessTypeEnum.ANALYSIS.getNumber().equals(processType)) {
			return getVarValueFromAnalysisCanvas(processId);
		}
		else {
			return getVarValueFromTask(modelId, processId, varFlagStr);
		}
	}
	/**
	 * 
	* @param processType processType
	* @param modelId modelId
	* @param taskListId taskListId
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarValues(Integer processType,Long modelId, Long taskListId) {
		// The Integer argument is unboxed for the == comparison, so a null processType throws
		// NullPointerException.
		if (ProcessTypeEnum.REPORT.getIndex() ==processType) {
			// The flag is fixed at "1", so variable info is always requested on this path.
			return getVarValueFromRptSchemeAssign(modelId, taskListId,"1");
		}
		else if (ProcessTypeEnum.TASK.getIndex() ==processType) {
			return getVarValueFromTaskList(modelId, Collections.singletonList(taskListId));
		}
		else {
			// Types other than REPORT and TASK yield null, which getRealDimByVar treats as
			// "nothing configured".
			return null;
		}
	}
	/**
	 * 
	* @param schemeAssignDimGroup schemeAssignDimGroup
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarInfo(SchemeAssignDimGroup schemeAssignDimGroup) {
		// querySchemeAssign returns 0 rather than null when no record matches, so the REPORT
		// lookup below still runs its queries, using id 0.
		Long schemeAssignRecordId = querySchemeAssign(schemeAssignDimGroup.getModelId(),
				schemeAssignDimGroup.getDataTypeId(), schemeAssignDimGroup.getVersionId(),
				schemeAssignDimGroup.getYearId(), schemeAssignDimGroup.getSchemeId());
		return getVarValues(ProcessTypeEnum.REPORT.getNumber(), schemeAssignDimGroup.getModelId(), schemeAssignRecordId, "1");
	}
	/**
	 * 
	* @param modelId  modelId
	* @param dataTypeId dataTypeId
	* @param versionId versionId
	* @param yearPeriodId yearPeriodId
	* @param schemeId schemeId
	* @return java.lang.Long
	 */
	
	public static Long querySchemeAssign(Long modelId, Long dataTypeId, Long versionId,
			Long yearPeriodId, Long schemeId) {
		// All five fields must match. queryOne supplies the single row whose id is returned.
		QFilter qFilter = new QFilter("scheme", "=", schemeId).and("model", "=", modelId)
				.and("year", "=", yearPeriodId).and("datatype", "=", dataTypeId)
				.and("version", "=", versionId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
		if (dynamicObject == null) {
			return 0L;
		}
		return dynamicObject.getLong("id");
	}

	public static Map<String, Map<String, Set<String>>> getVarValuesByRule(Integer processType,Long modelId) {
			// Only the RULE process type reads rule variables, and only those of type "1"; every
			// other type gets null.
			if (ProcessTypeEnum.RULE.getIndex() ==processType) {
				return getVarValueFromRuleList(modelId,"1");
			}
		return null;
	}
	
	/**
	 * 获取变量配置的值
	* @param modelId modelId
	* @param taskListId taskListId
	* @param templateId templateId
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId , Long taskListId,
			Long templateId) {

		// Wraps the single task list id in a one-element list for the collection-based loader.
		return getVarValueFromTaskList(modelId, Collections.singletonList(taskListId));
	}

	/**
	 * Returns the name from the first row of tasks that belong to the task list and reference the
	 * template, or "" when there are none.
	 */
	private static String getRelFirstSubTaskName(Long taskListId, Long templateId) {
		StringBuilder sqlSb = new StringBuilder();
		String taskName = "";
		sqlSb.append("select distinct b.fname from t_eb_taskreftemplate a,t_eb_task_l b where a.fid = b.fid and b.fid in");
		sqlSb.append(" (select fid from t_eb_task where ftasklistid =  ? ) and a.ftemplateid = ? ;");
		// The ids are bound as query parameters, and try-with-resources closes the DataSet on
		// every return path.
		try (DataSet ds = DB.queryDataSet("getRelFirstSubTaskName", DBRoute.of("epm"), sqlSb.toString(), new Object[] { taskListId, templateId })) {
			if (ds == null || !ds.hasNext()) {
				return taskName;
			}
			Row row = ds.next();
			taskName = row.getString("fname");
			return taskName;
		}
	}

	/**
	 * Reads the task list's name row by id; returns "" when no row exists, otherwise the first
	 * row's name.
	 */
	private static String getTaskPackName(Long taskListId) {
		StringBuilder sqlSb = new StringBuilder();
		String taskPackName = "";
		sqlSb.append("select fname from t_eb_tasklist_l where fid = ?;");
		try (DataSet ds = DB.queryDataSet("getRelSubTaskNames", DBRoute.of("epm"), sqlSb.toString(), new Object[] { taskListId })) {
			if (ds == null || !ds.hasNext()) {
				return taskPackName;
			}
			Row row = ds.next();
			taskPackName = row.getString("fname");
			return taskPackName;
		}
	}


	/**
	 * Returns the report scheme's name, or "" when the id matches nothing.
	 */
	private static String getSchemeName(Long schemeId) {
		DynamicObject o = QueryServiceHelper.queryOne("eb_rptscheme", "name", new QFilter("id", QCP.equals, schemeId).toArray());
		if (o != null) {
			return o.getString("name");
		}
		return "";
	}

	/**
	 * 方案变量信息
	* @param modelId modelId
	* @param schemeId schemeId
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	@Deprecated
	public static Map<String, Map<String, String>> getVarValuesByScheme(Long modelId, Long schemeId) {
		// Returns the scheme's variable map with an extra entry describing the scheme itself.
		Map<String, Map<String, String>> varValueFromRptScheme = getVarValueFromRptScheme(modelId, schemeId);
		Map<String, String> schemeInfo = new HashMap<>(3);
		schemeInfo.put("schemeId", String.valueOf(schemeId));
		schemeInfo.put("schemeName", getSchemeName(schemeId));
		// The "schemeInfo!" key sits beside real dimension numbers, so callers that walk every
		// dimension also see this entry. Its inner keys carry no "!", so getMatchVarValue never
		// matches them.
		varValueFromRptScheme.put("schemeInfo!", schemeInfo);
		return varValueFromRptScheme;
	}
	/**
	 * 
	 * @param modelId :模型
	 * @param schemeAssignId：调版记录id
	 * @param varFlagStr :标志着是否是需要获取变量信息
	 * @return
	 */
	private static Map<String, Map<String, String>> getVarValueFromRptSchemeAssign(Long modelId, Long schemeAssignId,
			String varFlagStr) {
		// When TemplateVarCommonUtil.checkIsVar returns false for the "isNeedVar" probe, no
		// variable data is loaded and the result is null.
		if(!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			return null;
		}
		//varFlagStr 标志着是否是需要获取变量信息
		if (varFlagStr == null || !varFlagStr.equals("1")) {
			return null;
		}
		if (schemeAssignId == null) {
			return null;
		}
		QFilter qFilter = new QFilter("id", QCP.equals, schemeAssignId);
		// Keys are joined as "number!name", the form getMatchVarValue expects.
		Map<Long, Map<String, Map<String, String>>> varValues = queryVarValue("eb_schemeassign", qFilter,true);
		// 先取调版记录中的值
		if (varValues != null && !varValues.isEmpty()) {
			Map<String, Map<String, String>> schemeAssignVarValues = varValues.get(schemeAssignId);
			if (schemeAssignVarValues != null && !schemeAssignVarValues.isEmpty()) {
				return schemeAssignVarValues;
			}
		}
		// Only the scheme id field is loaded, which is all the fallback needs.
		DynamicObject schemeAssign = BusinessDataServiceHelper.loadSingleFromCache(schemeAssignId, "eb_schemeassign", "scheme.id");
		if (schemeAssign == null) {
			// Returning an empty map rather than null changes later behaviour: getRealDimByVar
			// returns null input unchanged but throws for a map with no entry for the dimension.
			return new HashMap<>(16);
		}
		return getVarValueFromRptScheme(modelId, schemeAssign.getLong("scheme.id"));
	}
	
	
	/**
	 * 获取模型所有的方案信息
	* @param modelId modelId
	* @param schemeId schemeId
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	@Deprecated
	public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId, Long schemeId) {
		// Defaults to "number!name" keys, the only form getMatchVarValue can match.
		return getVarValueFromRptScheme(modelId,schemeId,true);
	}

	/**
	 * 获取模型所有的方案信息
	 * @param modelId modelId
	 * @param schemeId schemeId
	 * @param joinVarNameAndNum 是否拼接变量名称与变量编码
	 * @return {@link Map<String,Map<String,String>>}
	 */
	@Deprecated
	public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId
			,Long schemeId, boolean joinVarNameAndNum) {
		// Both model and id must match, so a scheme from another model yields no entry.
		String formID = "eb_rptscheme";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("id", "=", schemeId));

		Map<Long, Map<String, Map<String, String>>> varValues = queryVarValue(formID, qFilter,joinVarNameAndNum);
		if (varValues == null) return null;
		
		// Null when the scheme was not found for this model.
		return varValues.get(schemeId);
	}
	/**
	 * 
	* @param formID formID
	* @param qFilter qFilter
	* @return java.util.Map<java.lang.Long,java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>>
	 */
	
	private static Map<Long, Map<String, Map<String, String>>> queryVarValue(String formID
			, QFilter qFilter,boolean joinVarNameAndNum) {
		// Outer keys are the primary keys of the loaded records, cast to Long, whichever form is
		// queried.
		Map<Long, Map<String, Map<String, String>>> returnMap = new HashMap<>(16);
		//查询多个值
		String selectFields1 = "entryentity3.dimension.number,entryentity3.variablenumber.number,"
				+ "entryentity3.variablenumber.name,"
				+ "entryentity3.variablejson, dimension, variablenumber";
		
		// loadFromCache returns records keyed by primary key, carrying only the listed fields.
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.
				loadFromCache(formID, selectFields1, qFilter.toArray());
		for (Entry<Object, DynamicObject> entry:objectDynamicObjectMap.entrySet()) {
			// computeIfAbsent gives each loaded record an entry before its rows are read, so a
			// record without rows still maps to an empty map.
			Map<String, Map<String, String>> map = returnMap.
					computeIfAbsent((Long) entry.getKey(), v -> new HashMap<>(16));
			DynamicObject dataRow = entry.getValue();
			DynamicObjectCollection entryentity3 = dataRow.getDynamicObjectCollection("entryentity3");
			for (DynamicObject dynamicObject : entryentity3) {
				// Each entry row must carry variablejson as a JSON object with a "number" member;
				// the value of that member is what gets stored.
				String json = dynamicObject.getString("variablejson");
				// 维度
				String dimNum = dynamicObject.getDynamicObject("dimension").
						getString("number");
				// 变量编码
				String varNum = dynamicObject.getDynamicObject("variablenumber").
						getString("number");
				// 变量名称
				String varName = dynamicObject.getDynamicObject("variablenumber").
						getString("name");
				Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.
						fromJsonString(json, Map.class);
				String varInfo;
				// With joinVarNameAndNum false, keys are bare numbers. Splitting them on "!" gives
				// one part, so getMatchVarValue skips them.
				if (joinVarNameAndNum) {
					varInfo = varNum + "!" + varName;
				} else {
					varInfo = varNum;
				}
				// A later row with the same dimension and key overwrites the earlier value.
				putValue2Map(map, dimNum, varInfo, valueMap.get("number").toString());
			}
		}
		return returnMap;
	}
	/**
	 * 获取组件的变量信息
	* @param itemId itemId
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarValueFromAnalysisCanvas(Long itemId) {
	
		// Canvas variables are stored per item; no model filter is applied.
		QFilter qFilter = new QFilter("itemid", "=", itemId);

		DynamicObjectCollection dataList = QueryServiceHelper.query("eb_analysiscanvas_var", "id, canvasid, itemid, dimension, variable, variablejson", qFilter.toArray());
		// No rows gives null, which the resolver treats as "return the variable unchanged" rather
		// than an error.
		if (dataList.isEmpty()) {
			return null;
		}
		Map<String, Map<String, String>> returnMap = new HashMap<>(16);
		dataList.forEach(var -> {
			Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.
					fromJsonString(var.getString("variablejson"), Map.class);
			// The key gets "! " as its name part: "@Org! ".split("!") yields ["@Org", " "], so
			// matching works only by variable number.
			putValue2Map(returnMap, var.getString("dimension"), var.getString("variable") + "! ", valueMap.get("number").toString());
		});
		return returnMap;
	}

	/**
	 * 
     * 功能描述: 
     * 〈方案下所有变量返回Map <schemeId，Map<{@link SysDimensionEnum} number,Map<variableNumber,valueNumber>>>
     * @param: [schemeIds]
     * @return: 
     */
    public static Map<Long, Map<String, Map<String, String>>> queryAllVarValueByScheme(Set<Long> schemeIds
            , boolean joinVarNameAndNum) {
    	//判断是否需要变量
    	if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			// Same global "isNeedVar" switch as the scheme-assignment loader.
			return null;
		}
		if (schemeIds == null || schemeIds.isEmpty()) {
			// Null and empty sets both give null, not an empty map.
			return null;
		}
		// The rows queried are scheme assignments whose scheme is in the set, so the returned
		// outer key is each assignment record's id, not the scheme id.
		QFilter qFilter = new QFilter("scheme.id", "in", schemeIds);
		return queryVarValue("eb_schemeassign", qFilter, joinVarNameAndNum);
    }
	
	
	
	/**
	 * 获取任务的变量值
	* @param modelId modelId
	* @param taskProcessId taskProcessId
	* @param varFlagStr varFlagStr
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarValueFromTask(Long modelId, Long taskProcessId,
			String varFlagStr) {
				//判断是否需要变量
				if(!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
					// When the "isNeedVar" probe fails, task variables are not loaded either.
					return null;
				}
				//varFlagStr 标志着是否是需要获取变量信息
				if (varFlagStr == null || !varFlagStr.equals("1")) {
					// As for schemes, only "1" requests variable info.
					return null;
				}
				// Looks up the task list ids reached through the task-process record, one per
				// matching row.
				Collection<Long> taskListIds = getTaskListFromTaskProcess(modelId, taskProcessId);

				// Values from all those task lists are merged into one map.
				return getVarValueFromTaskList(modelId, taskListIds);
	}

	/**
	 * 获取任务包的变量值
	* @param modelId modelId
	* @param taskListIds taskListIds
	* @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
	 */
	
	public static Map<String, Map<String, String>> getVarValueFromTaskList(Long modelId , Collection<Long> taskListIds) {
		if (taskListIds == null || taskListIds.isEmpty()) {
			// An empty map, not null; for any dimension the resolver then throws instead of
			// passing the variable through.
			return new HashMap<>(16);
		}

		// Aliases let the rows below be read as dimension, varnumber, varname and variablejson.
		String selectFields = "entryentity.dimension.number as dimension,"
				+ "entryentity.variablenumber.number as varnumber,"
				+ "entryentity.variablenumber.name as varname,"
				+ "entryentity.variablejson as variablejson";
		
		String formID = "eb_tasklist";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("id", "in", taskListIds));
		
		Map<String, Map<String, String>> returnMap = new HashMap<>(16);
		
		// The DataSet is closed by try-with-resources even if JSON parsing throws.
		try (DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil", formID, selectFields, qFilter.toArray(), null)) {
			if (dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();
					
					String json = dataRow.getString("variablejson");
					// Rows with no stored JSON value are skipped rather than recorded as empty.
					if (json == null || json.isEmpty()) {
						continue;
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.
							fromJsonString(json, Map.class);
					// Same "number!name" key format as the scheme loaders, so one matcher serves
					// both.
					String varNumberName = dataRow.getString("varnumber") + "!" + dataRow.getString("varname");
					
					// Across several task lists, the last row read for a given dimension and key
					// wins.
					putValue2Map(returnMap, dataRow.getString("dimension"), varNumberName, valueMap.get("number").toString());
				}	
			}
		}
		
		return returnMap;
	}
	/**
	 * Rule variables keep a JSON array of objects per row. Every element's "number" is added to
	 * one set, so [{"number":"A"},{"number":"B"}] stores {A, B} under that variable.
	 */
	public static Map<String, Map<String, Set<String>>> getVarValueFromRuleList(Long modelId , String type) {

		String selectFields = "entryentity.dimension.number as dimension,"
				+ "entryentity.variablenumber.number as varnumber,"
				+ "entryentity.variablenumber.name as varname,"
				+ "entryentity.variablejson as variablejson";

		String formID = "eb_rule_varible";
		// Only rows of this model and the given type are read.
		QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", type);

		Map<String, Map<String, Set<String>>> returnMap = new HashMap<>(16);

		try (DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil", formID, selectFields, qFilter.toArray(), null)) {
			if (dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();

					String json = dataRow.getString("variablejson");
					if (json == null || json.isEmpty()) {
						continue;
					}
					String varNumberName = dataRow.getString("varnumber") + "!" + dataRow.getString("varname");
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> valueMap = (List<Map<String, Object>>) SerializationUtils.
							fromJsonString(json, List.class);
					for (Map<String, Object> map : valueMap) {
						// Rows for the same dimension and variable add to the existing set instead
						// of replacing it.
						putValue2MapByRule(returnMap, dataRow.getString("dimension"), varNumberName, map.get("number").toString());
					}
				}
			}
		}

		return returnMap;
	}
	/**
	 * 传入变量名，从值中找到对应的正式值。方法特点看名称
	* @param var var
	* @param varValueMap varValueMap
	* @return java.lang.String
	 */
	
	private static String getMatchVarValue(String var, Map<String, String> varValueMap) {
		// Returns the first key whose number or name part equals var, ignoring case, or "" when
		// none does. HashMap iteration order is unspecified, so when two keys match, either may be
		// returned.
		for (Entry<String, String> entry : varValueMap.entrySet()) {
			String varNumberName = entry.getKey();
			
			String[] varSingleNumberName = varNumberName.split("!");
			// String.split drops trailing empty parts, so "a!" gives ["a"] and that key is skipped
			// along with bare numbers.
			if (varSingleNumberName == null || varSingleNumberName.length < 2) {
				continue;
			}
			if (var.equalsIgnoreCase(varSingleNumberName[0])
					|| var.equalsIgnoreCase(varSingleNumberName[1])) {
				return varNumberName;
			}
		}
		return "";
	}
	/**
	 * Set-valued twin of getMatchVarValue with the same rules: first number or name match ignoring
	 * case, "" otherwise.
	 */
	private static String getMatchVarValueByRule(String var, Map<String, Set<String>> varValueMap) {
		for (Map.Entry<String, Set<String>> entry : varValueMap.entrySet()) {
			String varNumberName = entry.getKey();

			String[] varSingleNumberName = varNumberName.split("!");
			if (varSingleNumberName == null || varSingleNumberName.length < 2) {
				continue;
			}
			if (var.equalsIgnoreCase(varSingleNumberName[0])
					|| var.equalsIgnoreCase(varSingleNumberName[1])) {
				return varNumberName;
			}
		}
		return "";
	}

	/**
	 * 拼接错误信息
	* @param dimension dimension
	* @param var var
	* @param msg msg
	* @return java.lang.String
	 */
	
	private static String getErrInfo(String dimension, String var, String msg) {
		// Produces the "error!"-prefixed form; callers detect it by the "!" and take the message
		// after it.
		return "error!" + msg;
	}
	/**
	 * 取变量值的业务方法
	* @param modelid modelid
	* @param number number
	* @param varValueMap varValueMap
	* @param dimension dimension
	* @param msg msg
	* @return java.lang.String
	 */
	private static String getVarValue(Long modelid, String number, Map<String, String> varValueMap,
			String dimension, String msg) {
		// With no configured values for the dimension, every variable resolves to an error string.
		if (varValueMap == null || varValueMap.size() == 0) {
			return getErrInfo(dimension, number, msg);
		}

		String returnStr = null;
		// num is the variable without its offset: "@BaseY+1" and "@BaseY-2" both give "@BaseY".
		// indexOf > 0 means a sign in the first position is not treated as an offset.
		String num = number;//基准函数
		if (number.indexOf("+")>0) {
			String[] str = number.split("[+]");
			num = str[0].trim();
		}
		// The "-" check runs after "+", so when both appear the split on "-" decides num.
		if (number.indexOf("-")>0) {
			String[] str = number.split("-");
			num = str[0].trim();
		}
		// Budget period year variables are resolved against the @BaseY value and period-variable
		// offsets rather than through a direct key lookup.
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension)
				&& (number.startsWith("@NextY") || number.startsWith("@BaseY") || number.startsWith("@LastY"))) {

			//这里是不是要加上-1的情况
			returnStr = getRealNumber(dimension, num, varValueMap, modelid, msg);
			// An "error!" string from getRealNumber is passed up unchanged.
			if (returnStr.contains("!")) {
				return returnStr;
			}
			String varValue = returnStr;
			// The resolved member replaces the variable text and any +/- part is kept. If
			// "@NextY+1" resolves its base part to Y2, getOff receives "Y2+1".
			String fomulaStr = number.replace(num, varValue);
			returnStr = getOff(modelid, fomulaStr);
			// An "error" result from the offset step becomes a message naming the variable, its
			// value and the shifted formula.
			if (returnStr.equalsIgnoreCase("error")) {
				return "error!" + String.format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。",
						"ReportVarUtil_2","epm-eb-spread"), num, varValue, fomulaStr);
			}
		}
		else {
			// All other variables are looked up directly by number or name.
			String varNumberName = getMatchVarValue(num, varValueMap);
			if (varNumberName == null) {
				return getErrInfo(dimension, num, msg);
			}
			String[] varSingleNumberName = varNumberName.split("!");
			if (varSingleNumberName == null || varSingleNumberName.length < 2) {
				return getErrInfo(dimension, num, msg);
			}
			
			// The value is read with the full "number!name" key found above.
			String varValue = varValueMap.get(varNumberName);
			if (varValue == null) {
				return getErrInfo(dimension, num, msg);
			}
			// The variable number inside the expression is replaced by its value: with @Entity set
			// to E01, "@Entity" becomes "E01".
			String fomulaStr = number.replace(varSingleNumberName[0], varValue);
			// Only budget period values get their +/- offset applied; in other dimensions the
			// substituted text is returned as is.
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension)) {
				returnStr = getOff(modelid, fomulaStr);
			}
			else {
				returnStr = fomulaStr;
			}
			if (returnStr.equalsIgnoreCase("error")) {
				return "error!" + String.format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。",
						"ReportVarUtil_2","epm-eb-spread"), 
						varSingleNumberName[0],varValue
						,fomulaStr);
			}
		}
		return returnStr;
	}
	/**
	 * 取变量值的业务方法
	 * @param modelid modelid
	 * @param number number
	 * @param varValueMap varValueMap
	 * @param dimension dimension
	 * @param msg msg
	 * @return java.util.Set<java.lang.String>
	 */
	private static Set<String> getVarValueByRule(Long modelid, String number, Map<String, Set<String>> varValueMap,
			String dimension, String msg) {
		// The rule path has no error strings; every failure throws VarException with msg.
		if (varValueMap == null || varValueMap.size() == 0) {
			throw new VarException(msg);
		}

		Set<String> returnStr = null;
		String num = number;//基准函数
		if (number.indexOf("+")>0) {
			String[] str = number.split("[+]");
			num = str[0].trim();
		}
		if (number.indexOf("-")>0) {
			String[] str = number.split("-");
			num = str[0].trim();
		}
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension)
				&& (number.startsWith("@NextY") || number.startsWith("@BaseY") || number.startsWith("@LastY"))) {

			//这里是不是要加上-1的情况
			returnStr = getRealNumberByRule(dimension, number, varValueMap, modelid, msg);
		} else {
			// When nothing matches, the "" key finds no set and the empty check below throws.
			String varNumberName = getMatchVarValueByRule(num, varValueMap);
			Set<String> varValue = varValueMap.get(varNumberName);
			if (CollectionUtils.isEmpty(varValue)) {
				throw new VarException(msg);
			}
			// Values are collected into a set, so two values that resolve to the same number leave
			// one entry.
			returnStr = new HashSet<>(varValue.size());
			for (String value : varValue) {
				// The matched key's number part is replaced by each configured value in turn, then
				// shifted for the budget period.
				String fomulaStr = number.replace(varNumberName.split("!")[0], value);
				String realNumber = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) ? getOff(modelid, fomulaStr) : fomulaStr;
				if (realNumber.equalsIgnoreCase("error")) {
					throw new VarException(String.format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。",
							"ReportVarUtil_2","epm-eb-spread"), num, value, fomulaStr));
				}
				returnStr.add(realNumber);
			}
		}
		return returnStr;
	}
	
	private static String getRealNumber(String dimension, String number, Map<String, String> varValueMap,
			Long modelId, String msg) {
		// 取得基准值
		String varNumberName = getMatchVarValue("@BaseY", varValueMap);

		// When no @BaseY key exists, the matcher returns "", which splits to [""] and gives the
		// error string.
		String[] varSingleNumberName = varNumberName.split("!");
		if (varSingleNumberName == null || varSingleNumberName.length < 2) {
			return getErrInfo(dimension, number, msg);
		}

		String base = varValueMap.get(varNumberName);
		if (StringUtils.isEmpty(base)) {
			return getErrInfo(dimension, number, msg);
		}
		String realNumber = null;
		// The model's member cache supplies the member offsets used below.
		IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);//获取模型下的所有成员缓存

		if (number.startsWith("@BaseY")) {
			// At most one suffix is allowed: "@BaseY" gives the base, "@BaseY.Q1" gives base +
			// ".Q1", and a second dot throws.
			String[] split = number.split("\\.");
			if (split == null || split.length == 0 || split.length == 1) {
				realNumber = base;
			} else if (split.length == 2) {
				String suffix = split[1];
				realNumber = base + "." + suffix;
			} else {
				throw new VarException(ResManager.loadResFormat(
						"维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
			}
		} else if (number.startsWith("@NextY") || number.startsWith("@LastY")) {
			//偏移
			String[] split = number.split("\\.");
			// The period variable is looked up by the part before the first dot.
			String splitNumber = "";
			if (split.length == 0) {
				splitNumber = number;
			} else {
				splitNumber = split[0];
			}
			// The offset comes from this model's period variable of that number in the budget
			// period dimension.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "offset",
					new QFilter("model", "=", modelId)
							.and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber())
							.and("number", "=", splitNumber).toArray());
			if (dynamicObject != null) {
				int offset = dynamicObject.getInt("offset");
				//获取基准值的下1或者上1的变量偏移
				Member memberOffset = modelcache.getMemberOffset(dimension, base, offset);
				if (memberOffset == null) {
					throw new VarException(String
							.format(ResManager.loadKDString(
									"变量%1$s基于基准值%2$s偏移为[%3$s]后不在预算期间内，请调整。","ReportVarUtil_7","epm-eb-spread"),
									number,base,offset));
				}
				// Only the first suffix is reattached here; further dot parts are dropped instead
				// of rejected as in the @BaseY branch.
				if (split.length >= 2) {
					String suffix = split[1];
					realNumber = memberOffset.getNumber() + "." + suffix;
				} else {
					realNumber = memberOffset.getNumber();
				}
			} else {
				// A year variable with no eb_periodvariable row throws immediately.
				throw new VarException(ResManager.loadResFormat(
						"维度：%1,变量：%2不存在,请检查变量", "ReportVarUtil_6", "epm-eb-spread", dimension, number));
			}
		} else {
			// Expressions that do not start with one of the three year prefixes throw.
			throw new VarException(ResManager.loadResFormat(
					"维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
		}
		return realNumber;
	}

	private static Set<String> getRealNumberByRule(String dimension, String number, Map<String, Set<String>> varValueMap,
											  Long modelId, String msg) {
		// 取得基准值
		String varNumberName = getMatchVarValueByRule("@BaseY", varValueMap);

		String[] varSingleNumberName = varNumberName.split("!");
		if (varSingleNumberName == null || varSingleNumberName.length < 2) {
			// Missing @BaseY configuration throws here instead of returning an error string.
			throw new VarException(msg);
		}

		//取得多个值了
		Set<String> baseNum = varValueMap.get(varNumberName);
		if (CollectionUtils.isEmpty(baseNum)) {
			throw new VarException(msg);
		}
		Set<String> realNumers = new HashSet<>(baseNum.size());
		for (String base : baseNum) {
			String realNumber = null;
			// The cache lookup and the period-variable query below run once per base value.
			IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);//获取模型下的所有成员缓存

			if (number.startsWith("@BaseY")) {
				String[] split = number.split("\\.");
				if (split == null || split.length == 0 || split.length == 1) {
					realNumber = base;
				} else if (split.length == 2) {
					String suffix = split[1];
					realNumber = base + "." + suffix;
				} else {
					throw new VarException(ResManager.loadResFormat(
							"维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
				}
			} else if (number.startsWith("@NextY") || number.startsWith("@LastY")) {
				//偏移
				String[] split = number.split("\\.");
				String splitNumber = "";
				if (split.length == 0) {
					splitNumber = number;
				} else {
					splitNumber = split[0];
				}
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "offset",
						new QFilter("model", "=", modelId)
								.and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber())
								.and("number", "=", splitNumber).toArray());
				if (dynamicObject != null) {
					int offset = dynamicObject.getInt("offset");
					//获取基准值的下1或者上1的变量偏移
					Member memberOffset = modelcache.getMemberOffset(dimension, base, offset);
					if (memberOffset == null) {
						// This branch throws KDBizException, not VarException, so callers catching
						// only VarException do not see it.
						throw new KDBizException(String
								.format(ResManager.loadKDString(
										"变量%1$s基于基准值%2$s偏移为[%3$s]后不在预算期间内，请调整。","ReportVarUtil_7","epm-eb-spread"),
										number,base,offset));
					}
					if (split.length >= 2) {
						String suffix = split[1];
						realNumber = memberOffset.getNumber() + "." + suffix;
					} else {
						realNumber = memberOffset.getNumber();
					}
				} else {
					throw new VarException(ResManager.loadResFormat(
							"维度：%1,变量：%2不存在,请检查变量", "ReportVarUtil_6", "epm-eb-spread", dimension, number));
				}
			} else {
				throw new VarException(ResManager.loadResFormat(
						"维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
			}
			// Numbers from different bases that coincide collapse into one set entry.
			realNumers.add(realNumber);
		}
		return realNumers;
	}

	/**
	 * 处理偏移公式的业务方法
	* @param modelid modelid
	* @param number number
	* @return java.lang.String
	 */
	
	private static String getOff(Long modelid, String number) {
		// Text with no sign after its first character is returned unchanged. "Y1+2" calls
		// TemplateVarCommonUtil.getOff("Y1", 2) and "Y1-1" calls it with -1.
		String returnstr = number;
		if (number.indexOf("+")>0) {
			String[] str = number.split("[+]");
			// A non-integer after the sign makes Integer.parseInt throw NumberFormatException.
			returnstr = TemplateVarCommonUtil.getOff(str[0].trim(), Integer.parseInt(str[1].trim()),modelid);
		}
		// Runs after the "+" branch, so when both signs appear this result is the one returned.
		if (number.indexOf("-")>0) {
			String[] str = number.split("-");
			returnstr = TemplateVarCommonUtil.getOff(str[0].trim(), Integer.parseInt("-"+str[1].trim()),modelid);
		}
	    return returnstr;
	}
	/**
	 * 
	* @param returnMap returnMap
	* @param dimension dimension
	* @param varNumber varNumber
	* @param valueNumber valueNumber
	* @return void
	 */
	
	private static void putValue2Map(Map<String, Map<String, String>> returnMap, String dimension, String varNumber,
			String valueNumber) {
		// A null target map is ignored. Otherwise the dimension's inner map is created on first
		// use and a repeated key overwrites the earlier value.
		if (returnMap == null) {
			return;
		}
		Map<String, String> varValue = returnMap.get(dimension);
		if (varValue == null) {
			varValue = new HashMap<>(16);
			varValue.put(varNumber, valueNumber);
			returnMap.put(dimension, varValue);
		}
		else {
			varValue.put(varNumber, valueNumber);
		}
		
	}

	/**
	 * 存值(一个维度/变量对多个值)
	 * @param returnMap returnMap
	 * @param dimension dimension
	 * @param varNumber varNumber
	 * @param valueNumber valueNumber
	 */
	public static void putValue2MapByRule(Map<String, Map<String, Set<String>>> returnMap, String dimension, String varNumber,
									 String valueNumber) {
		// A null target map is ignored; otherwise valueNumber is added to the set for the
		// dimension and key, and missing maps or sets are created first.
		if (returnMap == null) {
			return;
		}
		Map<String, Set<String>> varValue = returnMap.get(dimension);
		if (varValue == null) {
			varValue = new HashMap<>(16);
			Set<String> var = new HashSet<>(16);
			var.add(valueNumber);
			varValue.put(varNumber, var);
			returnMap.put(dimension, varValue);
		}
		else {
			Set<String> var = varValue.get(varNumber);
			// A new set is created for a variable not seen before in this dimension and stored
			// back by the put below.
			if(var == null){
				var = new HashSet<>(16);
			}
			var.add(valueNumber);
			varValue.put(varNumber, var);
		}

	}
	
	/**
	 * Collects the task list id of every matching task-process row; duplicates are kept.
	 */
	private static Collection<Long> getTaskListFromQFilter(QFilter qFilter) {
		Collection<Long> taskLists = new ArrayList<>(16);
		String formID = "eb_taskprocess";
		
		String selectFields = "task.id,task.number,task.name,"
				+ "task.tasklist.id as tasklistid,task.tasklist.number as tasklistnumber";
		
		
		try (DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil", formID, selectFields, qFilter.toArray(), null)) {
			if (dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();
					taskLists.add(dataRow.getLong("tasklistid"));
				}	
			}
		}
		
		return taskLists;
	}
	
	/**
	 * Collects the template id of every matching task-process row, read under the field name
	 * "template.id"; duplicates are kept.
	 */
	private static Collection<Long> getTemplateFromQFilter(QFilter qFilter) {
		Collection<Long> templateLists = new ArrayList<>(16);
		String formID = "eb_taskprocess";
		
		String selectFields = "template.id,template.number,"
				+ "template.name,"
				+ "task.tasklist.id as tasklistid,task.tasklist.number as tasklistnumber";
		
		
		try (DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil", formID, selectFields, qFilter.toArray(), null)) {
			if (dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();
					
					templateLists.add(dataRow.getLong("template.id"));
				}	
			}
		}
		
		return templateLists;
	}
	
	private static Collection<Long> getTemplateFromTaskList(Long modelId, Long taskListId) {
		
		// The filter reaches the task list through each task-process row's task.
		QFilter qFilter = new QFilter("task.tasklist.id", "=", taskListId);

		return getTemplateFromQFilter(qFilter);
	}
	/**
	 * 获取任务列表从任务执行的实体数据中
	* @param modelId modelId
	* @param taskProcessId taskProcessId
	* @return java.util.Collection<java.lang.Long>
	 */
	
	public static Collection<Long> getTaskListFromTaskProcess(Long modelId, Long taskProcessId) {
		
		// taskProcessId is the task-process primary key, so at most one task list id results.
		QFilter qFilter = new QFilter("id", "=", taskProcessId);

		return getTaskListFromQFilter(qFilter);
	}
	/**
	 * 取得在指定的模板，检查方案中设置年度变量的值的有效性
	* @param modelId modelId
	* @param tempName 模板的名字
	* @param fomulaVar 变量代码
	* @param yearVarValues 方案中的变量值
	* @return java.util.Collection<java.lang.String>
	 */
	
	public static Collection<String> getNoValiadPeriodVar(Long modelId, String tempName, List<String> fomulaVar,
			Map<String, String> yearVarValues) {
		// Null rather than an empty collection when there is nothing to check.
		if (fomulaVar == null || fomulaVar.size() == 0 || yearVarValues == null || yearVarValues.size() == 0) {
			return null;
		}
		
		Collection<String> returns = new ArrayList<>();
		for (String fomula : fomulaVar) {
			//取得维度和变量
			String msg = ResManager.loadResFormat("报表上设置的%1维度变量%2没有设置值，请在任务或方案中设置。"
					,"ReportVarUtil_4","epm-eb-spread"
					,SysDimensionEnum.BudgetPeriod.getNumber(), fomula);
			// Resolves the formula only to learn whether it succeeds; the resolved member itself
			// is discarded.
			String info = getVarValue(modelId, fomula, yearVarValues
					, SysDimensionEnum.BudgetPeriod.getNumber(), msg);
			// An "!" marks an error string; its message is stored prefixed with the template name.
			if(info.contains("!")) {
				returns.add(ResManager.loadResFormat("模板：%1 上%2", "ReportVarUtil_3","epm-eb-spread", tempName, info.split("!")[1]));
			}
		}
		
		return returns;
				
	}
	/**
	 * 获取所有模板中年度维度的偏移变量
	* @param templateVarDim templateVarDim
	* @return java.util.List<java.lang.String>
	 */
	
	public static List<String> checkYearVarHasFomula(Map<String, List<String>> templateVarDim) {
		/**
		 * 不同类型的变量的公式要求不一样：
		 * 1、预算期间：要求必须是含有+-的偏移公式变量
		 */
		
		if (templateVarDim == null) {
			// Only budget period formulas are inspected.
			return null;
		}
		List<String> varFomula = templateVarDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (varFomula == null || varFomula.size() == 0) {
			return null;
		}
		
		List<String> returns = new ArrayList<>(16);
		for (String fomula : varFomula) {
			// A sign must appear after the first character: "@BaseY+1" is kept, while "@BaseY" and
			// "-1" are not.
			if (fomula.indexOf("+")>0 || fomula.indexOf("-")>0) {
				returns.add(fomula);
			}
		}
		
		return returns;
	}
	
	/**
	 * 检查模板上的变量所有期间变量中，是否存在v0或v1的情况。
	* @param modelId modelId
	* @param templates templates
	* @param varValues varValues
	* @return java.util.Collection<java.lang.String>
	 */
	
	public static Collection<String> checkYearVarValidBySchemeVarValus(Long modelId,
			List<Long> templates, 
			Map<String, Map<String, String>> varValues) {
		// Null when there are no values, no budget period values or no template info.
		if (varValues == null) {
			return null;
		}
		
		Map<String, String> yearVarValues = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (yearVarValues == null) {
			return null;
		}
		
		// Loads variable information for the given templates, keyed by template id.
		Map<Long, TemplateDataVarType> tempVars = TemplateVarCommonUtil.getTempDataVarTypeInfo(modelId, templates);
		if (tempVars == null) {
			return null;
		}
		
		Collection<String> returns = new ArrayList<>();
		
		Map<String, List<String>> templateVarDim = null;
		for (Entry<Long, TemplateDataVarType> entry : tempVars.entrySet()) {
			TemplateDataVarType tempVarInfo = entry.getValue();
			//模板不含变量时跳过
			if (!tempVarInfo.getIsVar()) {
				continue;
			}
			// A fresh map for each template keeps one template's variable dimensions from leaking
			// into the next.
			templateVarDim = new HashMap<>(16);
			TemplateVarCommonUtil.getVarDimFromTemplateData(tempVarInfo.getData(),templateVarDim,false);
			
			List<String> fomulaVar = checkYearVarHasFomula(templateVarDim);
			// A variable template with no year offset formula is skipped; the other templates are
			// still checked.
			if (fomulaVar == null || fomulaVar.size() == 0) {
				continue;
			}
			// Adds the problems found in this template's budget period offset formulas, checked
			// against the budget period values.
			returns.addAll(getNoValiadPeriodVar(modelId, tempVarInfo.getName(),fomulaVar, yearVarValues));
		}
		
		return returns;
	}
	/**
	 * 检查模板上的变量所有期间变量中，是否存在v0或v1的情况。
	* @param modelId modelId
	* @param taskList taskList
	* @param varValues varValues
	* @return java.util.Collection<java.lang.String>
	 */
	
	public static Collection<String> checkYearVarValidByTaskVarValus(Long modelId, Long taskList
			, Map<String, Map<String, String>> varValues) {
		if (varValues == null) {
			return null;
		}
		Map<String, String> yearVarValues = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (yearVarValues == null) {
			return null;
		}
		
		// Templates are found through the task processes of the task list and may repeat.
		Collection<Long> templates = getTemplateFromTaskList(modelId, taskList);
		if (templates == null || templates.size() == 0) {
			return null;
		}
		Map<Long, TemplateDataVarType> tempVars = TemplateVarCommonUtil.getTempDataVarTypeInfo(modelId, templates);
		if (tempVars == null) {
			return null;
		}
		
		Collection<String> returns = new ArrayList<>();
		
		Map<String, List<String>> templateVarDim = null;
		for (Entry<Long, TemplateDataVarType> entry : tempVars.entrySet()) {
			TemplateDataVarType tempVarInfo = entry.getValue();
			//模板不含变量时跳过
			if (!tempVarInfo.getIsVar()) {
				continue;
			}
			templateVarDim = new HashMap<>(16);
			TemplateVarCommonUtil.getVarDimFromTemplateData(tempVarInfo.getData(),templateVarDim,false);
			
			List<String> fomulaVar = checkYearVarHasFomula(templateVarDim);
			if (fomulaVar == null || fomulaVar.size() == 0) {
				continue;
			}
			returns.addAll(getNoValiadPeriodVar(modelId, tempVarInfo.getName(),fomulaVar, yearVarValues));
		}
		
		return returns;
	}
	
	public static Collection<String> checkYearVarValidByTaskList(Long modelId, Long taskList) {
		Collection<Long> taskListCol = new ArrayList<>(1);
		taskListCol.add(taskList);
		
		// Loads the task list's own values first, then checks its templates against them.
		Map<String, Map<String, String>> varValues = getVarValueFromTaskList(modelId, taskListCol);
		
		return checkYearVarValidByTaskVarValus(modelId, taskList,varValues);
	}
	
	/**
	* @Description: 查询所有公式内变量信息
	* @Param: [modelId]
	*/
	public static Map<String, DynamicObject> queryAllVariable(Long modelId) {
		// Reads every period variable of the model, with its dimension number.
		QFilter qModel = new QFilter("model", "=", modelId);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.number", qModel.toArray());
		if (dynamicObjects == null) return null;

		// The TreeSet keeps one row per "dimension:number" key, so toMap never meets a duplicate
		// key. The map is keyed the same way, for example "D:@NextY" for variable @NextY in
		// dimension D.
		return dynamicObjects.stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x -> x.getString("dimension.number") + ":" + x.getString("number")))), ArrayList::new)) // 去重
				.stream().collect(Collectors.toMap(x -> x.getString("dimension.number") + ":" + x.getString("number"), x -> x));

	}
}
