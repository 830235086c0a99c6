/*
 * Runs the business rules assigned to a template when it is opened and records each run.
 * execBizRuleWhenOpen resolves the application type from the model's report type and passes it to
 * execBizRule. For EB/BGMD/BGBD/BGM applications only, execBizRule gathers the active rules of
 * every allocation entry of the template and saves an executing record for each rule through
 * createExecRecord. It then sends the rules that have content to OlapServiceHelper and marks each
 * record failed or succeeded from the returned reasons before saving the records again.
 */
package kd.epm.eb.ebBusiness.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.BRExecStatusEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class BizRuleExecStarter {

	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("bg_BizRuleExecuteThreadPool");
	
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(BizRuleExecStarter.class);

	/**
	 * Runs the rules bound to the template at open time, for the application that the report type of
	 * the param's model names.
	 */
	public static boolean execBizRuleWhenOpen(Object templateId, BizRuleExecParam param ) {
		// If no model has this number, app is null, so execBizRule returns false.
		DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("number", "=", param.getModelNum())});
		return execBizRule(templateId, param, "execwhenopen", model == null ? null : ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype")));
	}

	/**
	 * 初始化,执行规则方法
	 * @param templateId 分配方案 或 模板Id
	 * @param param 执行上下文(维度组合)
	 * @param property 是否属于是打开前,打开中,打开后
	 * @param app	执行应用
	 * @return 是否执行了规则
	 */
	private static boolean execBizRule(Object templateId, BizRuleExecParam bizRuleExecParam,
									   String property, ApplicationTypeEnum app) {
		boolean isFalse = false;
		QFilter filter = new QFilter("template", "=", templateId);

		StringUtils.isEmpty(property);

		long modelId = 0;
		String modelNumber = null;
		DynamicObjectCollection bizRules = null;
		// 仅 EB/BGMD/BGBD/BGM 应用会走这个方法
		if (app == null || !ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(app)) {
			// 如果不属于这种应用将不会执行规则
		} else {
			// 查询分配方案
			Collection<DynamicObject> catalog = BusinessDataServiceHelper.loadFromCache
					("eb_brallocateentity", "id,model.id,model.number,catalog.id ", new QFilter[]{filter}, "execseq").values();
			// A template with no allocation entry runs nothing.
			if (catalog.size() < 1) {
				return false;
			}
			bizRules = new DynamicObjectCollection();
			QFilter statusQfilter1 = new QFilter("status", "=", "1");
			// 使用分配方案录入的流程与任务
			DynamicObject dyna = null;
			// Rules with status "1" are appended entry by entry, with entries in execseq order and
			// each entry's rules in executeseq order.
			for (DynamicObject doj : catalog) {
				dyna = doj;
				QFilter catalogQfilter = new QFilter("catalog", "=", doj.getString("catalog.id"));

				// 获取分配方案下的规则
				bizRules.addAll(BusinessDataServiceHelper.loadFromCache("eb_bizruleentity",
						"id, name, number, content, processcatalog",
						new QFilter[]{statusQfilter1, catalogQfilter}, "executeseq").values());
			}
			// The model id and number come from the last entry iterated.
			if (dyna != null) {
				modelId = dyna.getLong("model.id");
				modelNumber = dyna.getString("model.number");
			}
		}

		/**
		 * 第一步: 规则准备(获取规则)
		 */
		if (bizRules == null || bizRules.size() < 1) {
			// This branch also covers an ineligible application, because bizRules then stays null.
			return false;
		}
		List<Long> bizRuleIdList = new ArrayList<Long>();
		// 规则列表
		bizRules.forEach(e -> bizRuleIdList.add(e.getLong("id")));
		List<Pair<Long, String>> bizRuleList = new ArrayList<Pair<Long, String>>();
		for (int i = 0; i < bizRules.size(); i++) {
			String content = bizRules.get(i).getString("content");// 规则公式
			if (StringUtils.isNotEmpty(content)) {
				Pair<Long, String> pair = Pair.onePair(bizRules.get(i).getLong("id"), content);
				bizRuleList.add(pair);
			}
		}
		// When at least one rule has content, execution records are still created for every loaded
		// rule. A rule with empty content gets no reason back and so ends as SUCCESS.
		if (bizRuleList.isEmpty()) {
			return false;
		}

		// 创建执行记录
		DynamicObject[] recordToExecSucc = createExecRecord(bizRules.toArray(new DynamicObject[]{}), bizRuleExecParam, modelId);

		/**
		 * 第二步: 将规则放到执行上下文中
		 */
		bizRuleExecParam.setBizRuleList(bizRuleList);
		// All rules go to the server in one call that carries the single shared parameter.
		List<BizRuleExecParam> excuteParams = new ArrayList<>();
		excuteParams.add(bizRuleExecParam);
		/**
		 * 第三步: 上下文传入服务器端去执行
		 */
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(modelNumber, excuteParams, app);
		
		/**
		 * 第四步: 执行结果填入执行记录
		 */
		for (DynamicObject record : recordToExecSucc) {
		    // The result is keyed by rule id, and a missing or empty reason counts as success.
		    long bizRuleId = record.getLong("bizrule");
		    String reason = result.get(bizRuleId);
		    if (StringUtils.isNotEmpty(reason)) { // 规则执行失败
		        record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
		        record.set("endtime", System.currentTimeMillis());
		        record.set("reason", reason);
            } else {
		        record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
		        record.set("endtime", System.currentTimeMillis());
            }
        }
		// Saves the status, end time and reason onto the records returned by the first save.
		SaveServiceHelper.save(recordToExecSucc);

		return true;
	}


    /**
     * 保存执行记录
     * @param bizRules		被执行的规则
     * @param param			被执行时的维度组合
     * @param modelId		模型id
     * @return 保存后的执行记录
     */
	public static DynamicObject[] createExecRecord(DynamicObject[] bizRules, BizRuleExecParam param,
                                                    Object modelId) {
		// Each rule gets one record, and all records share the param's entity, scenario, year,
		// period and currency ids. A dimension type missing from idMap is stored as null.
		DynamicObject[] execInfos = new DynamicObject[bizRules.length];
		Map<DimTypesEnum,Long> idMap = param.getIdParam();
		for (int i = 0; i < bizRules.length; i++) {
		    execInfos[i] = BusinessDataServiceHelper.newDynamicObject("eb_brexecuteinfoentity");

		    Long processId;
			// processcatalog may be loaded as a raw Long id or as a reference object; in the
			// second case the id is read through "processcatalog.id".
			if (bizRules[i].get("processcatalog") instanceof Long) {
				processId = (Long)bizRules[i].get("processcatalog");
			} else {
				processId = bizRules[i].getLong("processcatalog.id");
			}
		    setExecRecord(execInfos[i], modelId, bizRules[i].getLong("id"),
					 idMap.get(DimTypesEnum.ENTITY),idMap.get(DimTypesEnum.SCENARIO),
					 idMap.get(DimTypesEnum.YEAR), idMap.get(DimTypesEnum.PERIOD),
					 idMap.get(DimTypesEnum.CURRENCY), processId);
        }
		// The saved objects are returned so that the caller can update them after execution.
		execInfos = SaveServiceHelper.save(execInfos);
		return execInfos;
    }

	/**
	 * Sets the common fields: the start time in epoch milliseconds, the EXECUTING status and the
	 * current user as executor.
	 */
	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
		execInfo.set("bizrule", bizRuleId);
		execInfo.set("model", modelId);
		execInfo.set("starttime", System.currentTimeMillis());
		execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
		execInfo.set("executor", UserUtils.getUserId());
	}

	/**
	 * Adds the dimension ids and the rule catalog to the common fields.
	 */
	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId,
									  Long entity, Long scenario, Long year, Long period, Long currency, Long bizrulecatalog) {
		setExecRecord(execInfo, modelId, bizRuleId);
		execInfo.set("entity", entity);
		execInfo.set("scenario", scenario);
		execInfo.set("year", year);
		execInfo.set("period", period);
		execInfo.set("currency", currency);
		execInfo.set("bizrulecatalog", bizrulecatalog);
	}
}
