/*
 * Keeps the table t_eb_leafbizruletempdis, which links business rules to templates (optionally per
 * task list), and supplies helpers for rule ordering and a legacy data migration. For binding,
 * template or task scopes come from TemplateTaskService and rules come from RuleCacheService's
 * local cache for the business model. Each scope is tested against a rule's left members with
 * checkRelate, and the matching rule ids are written back after the template's old rows are
 * deleted. listRuleChainByTemplate reads those rows back and orders the rules into execution
 * levels over the rule graph from RuleGraphService. updateOldData rewrites older rule,
 * formula-member and function rows in one transaction. disableRules removes deleted rule ids from
 * other rules' successor lists and from the link table, then clears the rule cache.
 */
package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Singleton service; its only state is the two migration maps declared before upMainTable, which
 * therefore live as long as the instance.
 */
public class RuleRelationService {

	private static final Log log = LogFactory.getLog(RuleRelationService.class);

	/**
	 * Holder idiom: the instance is created when InnerClass is first initialised, which happens on
	 * the first getInstance call, and the JVM's class initialisation makes that creation
	 * thread-safe.
	 */
	private static class InnerClass {
		private static RuleRelationService instance = new RuleRelationService();
	}

	public static RuleRelationService getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Private so that the holder is the only place an instance is created.
	 */
	private RuleRelationService() {
	}

	/**
	 * 根据业务模型变化重新分配规则到模板
	 *
	 * @param bizctrlrangeid 业务模型ID
	 */
	public void reassignRuleToTemplateByBizctrlrange(long bizctrlrangeid) {
		log.info("规则重新分配到模板start:" + bizctrlrangeid);
		// Resolves the business model's datasets, then the templates of those datasets; the
		// rebinding covers exactly these templates.
		List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizctrlrangeid);
		List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
		// With no templates nothing is deleted or inserted, so any existing link rows for this
		// business model stay as they are.
		if (templateList.isEmpty()) {
			return;
		}
		//根据核心范围
		bindRuleToTemplate(templateList, bizctrlrangeid);
		log.info("规则重新分配到模板end:" + bizctrlrangeid);

	}
	/**
	 * 根据任务分发方案变化重新分配规则到模板
	 */

	public void reassignRuleToTemplateByTasklist(long modelId, long tasklistId, long bizmodelId) {

		// Rebinds only the templates that the tasks of this task list refer to through
		// t_eb_taskreftemplate.
		QFilter qf = new QFilter("tasklist.id", "=", tasklistId);
		DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "id", new QFilter[]{qf});
		// Returning here also guarantees that the IN list built below is never empty.
		if (tasks.isEmpty()) {
			return;
		}
		Set<Long> taskIds = tasks.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
		// Task ids are numeric Longs, so the joined IN list contains only digits and commas.
		String sql = "select ftemplateid  from t_eb_taskreftemplate where fid in (" + taskIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
		// A set, so a template shared by several tasks is rebound once.
		Set<Long> templateIds = new HashSet<>(16);
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row r = ds.next();
				templateIds.add(r.getLong("ftemplateid"));
			}
		}
		// The set may be empty when the tasks reference no templates; the callee handles that
		// case.
		reassignRuleToTemplateIds(modelId, templateIds, bizmodelId);

	}


	public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, long bizmodelId) {

		// Any failure while loading or binding is caught and not rethrown. It is logged and a
		// notification is sent for the model through RuleExecutionService.sendMessage, so callers
		// never see the exception.
		try {
			List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplateByIds(templateIds);
			bindRuleToTemplate(templateList, bizmodelId);
		} catch (Exception e) {
			log.error("任务下达及编制方案规则重新分配到模板出错", e);
			String title = ResManager.loadKDString("规则重新分配到模板出错通知", "RuleExecutionService_4", "epm-eb-business");
			// The model's shownumber only fills the message text; when the model row is missing,
			// the text uses an empty string.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", modelId).toArray());
			String shownumber = "";
			if (dynamicObject != null) {
				shownumber = dynamicObject.getString("shownumber");
			}
			String messageDate = ResManager.loadResFormat("体系：%1,规则重新分配到模板出错,请重新保存规则或升级规则依赖", "RuleExecutionService_5", "epm-eb-business", shownumber);
			RuleExecutionService.getInstance().sendMessage(modelId, e, title, messageDate);

		}
	}

	public void bindRuleToTemplate(long templateId) {
		// Loads the full template entity because the binding reads its dataset and business model.
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
		$bindRuleToTemplate(template);
	}

	/**
	 * 获取模板成员关联存在无变量的规则
	 */
	public List<Long> getTemplateRelationRuleWithNoVar(long templateId, Map<Long, Set<String>> assignTemplateAndEntityNumberMap) {
		// Returns the ids of cached rules whose left members intersect this template's scope. The
		// list is not deduplicated, so one rule can appear more than once when several scope
		// entries match it.
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
		DynamicObject dataset = template.getDynamicObject("dataset");
		long bizmodelId = dataset.getLong("businessmodel.id");

		List<TemplateTaskDto> templateTaskDtos;
		// The third argument to getTemplateOrTaskScope is true only when the caller's map has a
		// non-empty entity set for this template; otherwise it is false and the scope is adjusted
		// below.
		if (assignTemplateAndEntityNumberMap != null && assignTemplateAndEntityNumberMap.size() > 0
				&& CollectionUtils.isNotEmpty(assignTemplateAndEntityNumberMap.get(templateId))) {
			templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(
					Collections.singleton(template), bizmodelId, true);
		} else {
			//只取非变量成员，组织维成员为空时去掉组织维
			templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(
					Collections.singleton(template), bizmodelId, false);
			// Reads only the first returned scope entry, so this branch assumes
			// getTemplateOrTaskScope returns at least one.
			Map<String, Set<String>> memberScope = templateTaskDtos.get(0).getDimScope();
			Set<String> entityNumbers = memberScope.get(SysDimensionEnum.Entity.getNumber());
			// Removing an empty Entity set changes the outcome of checkIntersect. An empty set
			// present on the data side matches nothing, but an absent dimension matches any
			// non-empty rule set. Example: rule {Entity:{E1}} against data {Entity:{}} gives no
			// relation; after removal it relates.
			if (entityNumbers != null && entityNumbers.isEmpty()) {
				memberScope.remove(SysDimensionEnum.Entity.getNumber());
			}
		}

		RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
		List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();
		// Scopes with no dimensions are skipped, because checkRelate would treat an empty scope as
		// matching any rule without empty sets.
		List<TemplateTaskDto> notEmpList = templateTaskDtos.stream()
				.filter(item -> MapUtils.isNotEmpty(item.getDimScope()))
				.collect(Collectors.toList());

		List<Long> relationRuleId = Lists.newLinkedList();

		for (TemplateTaskDto dto : notEmpList) {
			for (RuleDto ruleDto : ruleDtoList) {
				boolean relate = checkRelate(dto.getDimScope(), ruleDto.getLeftMembers());
				if (relate) {
					relationRuleId.add(ruleDto.getId());
				}
			}
		}
		return relationRuleId;
	}

	/**
	 * Same flow as the list variant, for one template: business model from the template's dataset,
	 * scope with the flag true, rules from the local cache, then the link rows are replaced.
	 */
	private void $bindRuleToTemplate(@NotNull DynamicObject template) {
		DynamicObject dataset = template.getDynamicObject("dataset");
		long bizmodelId = dataset.getLong("businessmodel.id");

		List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(
				Collections.singleton(template), bizmodelId, true);

		List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();

		updateRuleTemplateRelation(templateTaskDtos, ruleDtos);
	}

	/**
	 * 公式解析关联模板设置
	 *
	 * @param templateList
	 * @param bizmodelId   业务模型ID
	 */
	public void bindRuleToTemplate(List<DynamicObject> templateList, long bizmodelId) {


		// An empty or null list returns before any delete, so no link rows are touched.
		if (CollectionUtils.isEmpty(templateList)) {
			return;
		}
		List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(
				templateList, bizmodelId, true);

		List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();

		updateRuleTemplateRelation(templateTaskDtos, ruleDtos);
	}


	/**
	 * 获取与模板匹配的所有规则
	 *
	 * @param templateTaskDto
	 */
	public void bindRuleToOneTemplate(TemplateTaskDto templateTaskDto, long datasetId, boolean containsLeaf) {
		// Fills templateTaskDto's rule ids in place and writes nothing to the database; the caller
		// decides what to persist.
		Long bizModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
		List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
		for (RuleDto ruleDto : ruleDtoList) {
			// When containsLeaf is false, rules whose new leaf feature is LEAF are skipped.
			if (!containsLeaf) {
				if (ruleDto.getNewLeafFeature() == LeafFeature.LEAF) {
					continue;
				}
			}
			boolean relate = checkRelate(templateTaskDto.getDimScope(), ruleDto.getLeftMembers());
			if (relate) {
				templateTaskDto.getRuleIds().add(ruleDto.getId());
			}
		}
	}

	/**
	 * Matches every scope against every rule, then replaces the link rows of all templates in
	 * templateTaskDtos: first a delete by template, then batch inserts. The delete must come
	 * first, or rebinding would pile up duplicate rows.
	 */
	private void updateRuleTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList) {

		//templateTaskDtos为空的情况需要考虑
		if (CollectionUtils.isEmpty(templateTaskDtos)) {
			return;
		}

		// Scopes with no dimensions are left out of matching. Their template ids are still in the
		// delete below, so such templates lose their old links and get none back.
		List<TemplateTaskDto> notEmpList = templateTaskDtos.stream()
				.filter(item -> MapUtils.isNotEmpty(item.getDimScope()))
				.collect(Collectors.toList());

		//模板 - 公式关联关系
		for (TemplateTaskDto dto : notEmpList) {
			// The try is per scope: an exception while matching one scope is logged with the
			// scope's JSON and the loop moves on. Rule ids added to that scope before the failure
			// are kept and still inserted.
			try {
				for (RuleDto ruleDto : ruleDtoList) {
					boolean relate = checkRelate(dto.getDimScope(), ruleDto.getLeftMembers());
					if (relate) {
						dto.getRuleIds().add(ruleDto.getId());
					}
				}
			} catch (Exception ex) {
				log.warn("模板绑定规则报错：" + JSON.toJSONString(dto), ex);
			}

		}

		//remove old relation
		Set<Long> templateIds = templateTaskDtos.stream()
				.map(TemplateTaskDto::getTemplateId)
				.collect(Collectors.toSet());
		// Template ids are Longs, so the IN list holds only digits and commas; the empty-list
		// check at the top keeps it from being "()".
		String inSql = templateIds.stream()
				.map(item -> item + "")
				.collect(Collectors.joining(",", "(", ")"));
		String delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql;
		DB.execute(BgBaseConstant.epm, delSql);

		// Only scopes that matched at least one rule produce insert rows.
		List<TemplateTaskDto> ruleDtos = notEmpList.stream()
				.filter(item -> !item.getRuleIds().isEmpty())
				.collect(Collectors.toList());

		String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
		String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";
		List<Object[]> templateParams = new ArrayList<>(10);
		List<Object[]> taskParams = new ArrayList<>(10);

		// One row per (scope, rule) pair, each with a fresh global id. Example: a template with
		// task list 7 and rules 11 and 12 gives two four-column rows (id, template, 11, 7) and
		// (id, template, 12, 7); without a task list the rows use the three-column statement.
		for (TemplateTaskDto dto : ruleDtos) {
			for (Long ruleId : dto.getRuleIds()) {
				Long tasklistId = dto.getTasklistId();
				if (tasklistId == null) {
					templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
				} else {
					taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(),
							dto.getTemplateId(),
							ruleId,
							tasklistId
					});
				}

			}
		}
		// Each batch runs only when it has rows, so a template with no matches ends with only the
		// delete applied.
		if (!templateParams.isEmpty()) {
			DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
		}
		if (!taskParams.isEmpty()) {
			DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
		}
	}

	//// 模板相关API

	/**
	 * 模板公式，按计算顺序排序
	 */
	public List<GraphNode> listRuleChainByTemplate(Long templateIdLong) {
		// Rule ids come from the link table and are filtered to rules whose fstatus is '1'; with
		// none, the result is an empty immutable list.
		List<Long> ruleIdLongList = listRuleByTemplateId(templateIdLong);
		if (CollectionUtils.isEmpty(ruleIdLongList)) {
			return Collections.emptyList();
		}
		// Uses the first rule's business model for the whole graph, so all rules linked to one
		// template are taken to share a business model.
		long bizmodelIdLong = getBusinessmodelId(ruleIdLongList.get(0));
		MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizmodelIdLong);
		// Restricts the business model's DAG to the rules of this template before ordering.
		MutableGraph<GraphNode> subGraph = RuleGraphService.getInstance().getSubExecutionGraph(ruleIdLongList, graph);

		//build seq
		List<GraphNode> list = new ArrayList<>(subGraph.nodes().size());
		// Level-by-level ordering: each round, every node that getZeroNodes returns gets the
		// current sequence and is removed from the sub-graph, then the sequence goes up by one.
		// Nodes released in the same round share a sequence. The loop ends only if getZeroNodes
		// returns at least one node while the graph is non-empty.
		int currSeq = 1;
		while (!subGraph.nodes().isEmpty()) {
			Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(subGraph);
			for (GraphNode zNode : zeroNodes) {
				list.add(new GraphNode(zNode.getNodeId(), currSeq));
				subGraph.removeNode(zNode);
			}
			currSeq++;
		}

		return list;
	}

	public long getBusinessmodelId(long ruleId) {
		// Reads the rule's fbizctrlrangeid; a missing rule row leads to the KDBizException below
		// instead of a default value.
		String sql = "SELECT fbizctrlrangeid FROM T_EB_BIZRULESET  WHERE fid = ?";
		DBRoute epm = DBRoute.of("epm");
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), epm, sql, new Object[]{ruleId})) {
			if (ds != null && ds.hasNext()) {
				Row next = ds.next();
				return next.getLong("fbizctrlrangeid");
			}
		}
		throw new KDBizException(ResManager.loadKDString("取不到规则对应的数据集ID","BizruleServiceImpl_0",
				"epm-eb-olap"));
	}

	public List<Long> listRuleByTemplateId(Long templateId) {
		List<Long> ruleIds = new ArrayList<>(10);
		String sql = "select fid from t_eb_bizruleset where fstatus = '1' and fid in (select fbizrule from t_eb_leafbizruletempdis where ftemplate = ?)";
		// The callback fills the outer list; the value it returns is not used by this method.
		DB.query(BgBaseConstant.epm, sql, new Object[]{templateId},
				rs -> {
					while (rs.next()) {
						Long ruleId = rs.getLong("fid");
						ruleIds.add(ruleId);
					}
					return ruleIds;
				});
		return ruleIds;
	}

	/**
	 * 获取关联的模板
	 *
	 * @param templateIds input
	 */
	public Set<Long> listTemplateByTemplateId(Collection<Long> templateIds) {
		// Returns those input template ids that have at least one link row; the set removes
		// repeated rows, and an empty or null input gives an immutable empty set.
		if (CollectionUtils.isEmpty(templateIds)) {
			return Collections.emptySet();
		}

		Set<Long> templateIdList = new HashSet<>(10);
		String idList = templateIds.stream()
				.map(item -> item + "")
				.collect(Collectors.joining(",", "(", ")"));
		// Ids are Longs and the input is non-empty here, so the IN list is well formed.
		String sql = "select ftemplate from t_eb_leafbizruletempdis where ftemplate in " + idList;
		DB.query(BgBaseConstant.epm, sql, rs -> {
			while (rs.next()) {
				Long templateId = rs.getLong("ftemplate");
				templateIdList.add(templateId);
			}
			return templateIdList;
		});
		return templateIdList;
	}


	/**
	 * 同级，上下级，交集没有等级关系
	 */
	public int isRuleSuccessor(RuleDto preNode, RuleDto nextNode, IModelCacheHelper modelCache) {
		// Compares getLeafFeature values (the algo LeafFeature), not getNewLeafFeature.
		if (!leftFeatureContains(preNode.getLeafFeature(), nextNode.getLeafFeature())) {
			return Integer.MAX_VALUE;
		}
		Map<String, Integer> nextOffSetMap = nextNode.getOffsetMap();
		Map<String, Map<String, Set<String>>> nextRightMembers = nextNode.getRightMembers();
		Map<String, Set<String>> preLeftMembers = preNode.getLeftMembers();


		//任一维度关联上即可
		//偏移量为0的关联优先返回，否则返回偏移量
		int markOffset = 0;
		for (Map.Entry<String, Map<String, Set<String>>> entry : nextRightMembers.entrySet()) {
			String memberKey = entry.getKey();
			// A group with no entry in the offset map counts as offset 0.
			Integer nextOffset = 0;
			if (nextOffSetMap != null && nextOffSetMap.containsKey(memberKey)) {
				nextOffset = nextOffSetMap.get(memberKey);
			}
			Map<String, Set<String>> nextRightMember = entry.getValue();
			boolean relate = checkRelate(preLeftMembers, nextRightMember);
			if (relate) {
				// A zero-offset match returns at once, so it wins over any offset match regardless
				// of iteration order.
				if (nextOffset == 0) {
					return nextOffset;
				} else {
					markOffset = nextOffset;
				}
			}
		}
		// markOffset can only be non-zero when a non-zero-offset group matched, because a
		// zero-offset match has already returned.
		if (markOffset != 0) {
			return markOffset;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * 将bgperiod成员替换为偏移后的成员
	 */
	public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
		List<RuleDto> newRules = new ArrayList<>(rules.size());
		for (RuleDto rule : rules) {
			RuleDto newRule = new RuleDto();
			try {
				// Commons BeanUtils takes the destination first; any copy failure is logged and
				// rethrown as IllegalArgumentException, so one bad rule stops the whole rebuild.
				BeanUtils.copyProperties(newRule, rule);
				newRules.add(newRule);
			} catch (Exception e) {
				log.error(e);
				throw new IllegalArgumentException(e);
			}
			Map<String, Integer> offsetMap = newRule.getOffsetMap();
			Map<String, Map<String, Set<String>>> rightMembers = newRule.getRightMembers();
			//deep copy
			Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(rightMembers.size());
			// Every group map and member set is recreated, so the offset filling below writes only
			// into the copy.
			rightMembers.forEach((k, v) -> {
				Map<String, Set<String>> map = new HashMap<>(16);
				v.forEach((dim, memberSet) -> map.put(dim, new HashSet<>(memberSet)));
				newRightMembers.put(k, map);
			});
			newRule.setRightMembers(newRightMembers);

			for (Map.Entry<String, Map<String, Set<String>>> rightItem : newRightMembers.entrySet()) {
				String memberKey = rightItem.getKey();
				Map<String, Set<String>> rightMemberScope = rightItem.getValue();
				Integer offset = 0;
				if (offsetMap != null && offsetMap.containsKey(memberKey)) {
					offset = offsetMap.get(memberKey);
				}
				Integer finalOffset = offset;
				newRule.getLeftMembers().forEach((k, v) -> {
					//offset
					if (!rightMemberScope.containsKey(k)) {
						// Example: left BudgetPeriod {P5}, group offset -2 with no BudgetPeriod
						// entry; the group gets {member two steps from P5 as given by
						// getMemberOffset}. Members for which getMemberOffset returns null are
						// dropped, so the set can end up empty.
						if (finalOffset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(k)) {
							Set<String> bgMembers = new HashSet<>(16);
							for (String memberNumber : v) {
								Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, finalOffset);
								if (memberOffset != null) {
									bgMembers.add(memberOffset.getNumber());
								}
							}
							rightMemberScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bgMembers);
						} else {
							// Here the left member set itself is put, not a copy, so the group and
							// the copied rule's left members share that set instance.
							rightMemberScope.put(k, v);
						}
					}
				});
			}
		}
		return newRules;
	}

	/**
	 * Returns false only when pre is NOTLEAF and next is LEAF; ALL on either side, and every other
	 * pair, gives true.
	 */
	private boolean leftFeatureContains(kd.bos.algo.olap.LeafFeature pre, kd.bos.algo.olap.LeafFeature next) {
		if (pre == kd.bos.algo.olap.LeafFeature.ALL || next == kd.bos.algo.olap.LeafFeature.ALL) {
			return true;
		}
		if (pre == kd.bos.algo.olap.LeafFeature.NOTLEAF && next == kd.bos.algo.olap.LeafFeature.LEAF) {
			return false;
		}
		return true;
	}

	/**
	 * dataScope 和 ruleScope是否相交
	 */
	public boolean checkRelate(Map<String, Set<String>> dataScope, Map<String, Set<String>> ruleScope) {

		// 获取两个dimScope的并集
		LinkedHashSet<String> needCollectSet = new LinkedHashSet<>(ruleScope.keySet());
		needCollectSet.addAll(dataScope.keySet());

		for (String dimNumber : needCollectSet) {
			Set<String> dataCurrentDimMembers = dataScope.get(dimNumber);
			Set<String> ruleCurrentDimMembers = ruleScope.get(dimNumber);

			boolean intersect = checkIntersect(dataCurrentDimMembers, ruleCurrentDimMembers);
			if (!intersect) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Absent on both sides matches. Absent on one side matches only if the other side's set is
	 * non-empty. Present on both sides needs a common member. An empty set that is present never
	 * matches.
	 */
	private static boolean checkIntersect(Set<String> dataCurrentDimMembers, Set<String> ruleCurrentDimMembers) {
		if (dataCurrentDimMembers == null) {
			if (ruleCurrentDimMembers == null) {
				return true;
			} else {
				if (ruleCurrentDimMembers.isEmpty()) {
					return false;
				} else {
					return true;
				}
			}
		}

		if (ruleCurrentDimMembers == null) {
			if (dataCurrentDimMembers.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		// Sets.intersection is a view, so only its emptiness is checked and no copy is made.
		Sets.SetView<String> intersectSet = Sets.intersection(dataCurrentDimMembers, ruleCurrentDimMembers);
		if (intersectSet.isEmpty()) {
			return false;
		}
		return true;
	}

	//迁移相关

	/**
	 * 数据迁移处理
	 * <p>
	 * 1.将账户数据按照account字段进行分组，同一分组下的规则group相同，index升序
	 * 2.如果fusescope必须包含metric,否则将metric维度成员拼接
	 *
	 * @param modelId 体系ID
	 */
	public void updateOldData(long modelId) {
		// All three steps share one required transaction; any exception marks it for rollback and
		// is rethrown as IllegalArgumentException. upMainTable runs first because upMembTable
		// reads fmaindimensionid, which upMainTable writes.
		try (TXHandle tx = TX.required(this.getClass().getName())) {
			try {
				upMainTable(modelId);
				upMembTable(modelId);
				upFunctionTable(modelId);
			} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				throw new IllegalArgumentException(ex);
			}
		}
	}

	/**
	 * Account id to group id, and group id to the next free index. These are fields of the
	 * singleton, so they persist across calls and models: an account seen in an earlier run keeps
	 * its group, and its index keeps counting from where it stopped.
	 */
	private Map<Long, Long> accGroupMap = new ConcurrentHashMap<>(16);
	private Map<Long, Integer> indexMap = new ConcurrentHashMap<>(16);

	private void upMainTable(long modelId) {
		// 获取缓存中的模型缓存更新服务
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Long> allDataSetId = getDataSetAndBizModel(modelId);
		Map<Long, Long> allAccountDimId = getAccountDimIdAndModel(modelId);
		// Nothing is migrated when the model has no Account dimension row or no dataset.
		if (allAccountDimId.isEmpty() || allDataSetId.isEmpty())
			return;//没有科目维度或数据集，直接跳过
		List<Object[]> valuse = new ArrayList<>(16);
		Long groupId = null;
		String leftNumber;
		String accountDimNum = SysDimensionEnum.Account.getNumber() + ":";
		int index = 0;
		// Reads rules of the model whose fruletype is not '1'; rows are collected into one batch
		// update at the end.
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE,
				"select fmodel,fid,fdatasetid,faccountid,fname,fnumber,fbizctrlrangeid,fmetricid,fusescope,fformulastring from t_eb_bizruleset where FMODEL=? and fruletype <> '1' ",
				new Object[]{modelId})) {
			for (Row row : dataSet) {
				Object[] oneRowVal = new Object[11];
				Long dataSetId = row.getLong("fdatasetid");
				Long id = row.getLong("fid");
				Long accountId = row.getLong("faccountid");
				String number = row.getString("fnumber");
				String fname = row.getString("fname");
				Long oldBizModelId = row.getLong("fbizctrlrangeid");
				Long metricid = row.getLong("fmetricid");
				String usescope = row.getString("fusescope");
				// A non-zero fbizctrlrangeid marks a row as already migrated, so rerunning only
				// touches rows not yet processed.
				if (oldBizModelId != null && oldBizModelId != 0) {
					//如果已经做过迁移了则跳过
					continue;
				}
				//同一科目共用一个分组ID
				groupId = accGroupMap.computeIfAbsent(accountId, v -> GlobalIdUtil.genGlobalLongId());
				// A new group starts at index 1, and after each use the map holds the next value.
				// Example: three rules with the same account in one first run get findex 1, 2 and
				// 3 and share one fgroupid.
				index = indexMap.computeIfAbsent(groupId, v -> 1);
				// The left number is the rule number up to its last ':', or the whole number when it has none.
				leftNumber = number.lastIndexOf(":") >= 0 ? number.substring(0, number.lastIndexOf(":")) : number;
				// Array slots follow the placeholders of the update at the end: 0 fbizmodels
				// (dataset id as a string), 1 fbizctrlrangeid, 2 fleftmemberid (account id), 3
				// fmaindimensionid, 4 findex, 5 fgroupid, 6 fnumber, 7 fusescope, 8
				// fformulastring, 9 fdescription (the rule name), 10 fid.
				oneRowVal[10] = id;
				oneRowVal[0] = String.valueOf(dataSetId);
				Long bizModelId = allDataSetId.get(dataSetId);
				// A dataset missing from the dataset map gives 0, which the next run reads as not
				// yet migrated.
				if (bizModelId == null) {
					bizModelId = 0L;
				}
				oneRowVal[1] = bizModelId;
				oneRowVal[2] = accountId;
				//科目维度id
				Long accountDimId = allAccountDimId.get(modelId);
				if (accountDimId == null) {
					accountDimId = 0L;
				}
				oneRowVal[3] = accountDimId;
				oneRowVal[4] = index;
				indexMap.put(groupId, ++index);
				oneRowVal[5] = groupId;
				//number
				if (number.startsWith(SysDimensionEnum.Account.getNumber())) {
					oneRowVal[6] = number;
				} else {
					oneRowVal[6] = accountDimNum + number;
				}
				List<FormulaCondition> useScopeList = JSON.parseArray(usescope, FormulaCondition.class);
				// The original scope string is written back unchanged unless a Metric condition
				// has to be added below.
				oneRowVal[7] = usescope;
				// usescope must contain with metric
				boolean hasMetric = useScopeList.stream().anyMatch(scope -> SysDimensionEnum.Metric.getNumber().equals(scope.getDimensionNumber()));
				// Adds one condition on the Metric dimension holding only the rule's fmetricid
				// member with RangeEnum.ONLY, then stores the re-serialised list.
				if (!hasMetric) {
					Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricid);
					MemberCondition newMember = Builder.of(MemberCondition::new)
							.with(MemberCondition::setNumber, metricMember.getNumber())
							.with(MemberCondition::setName, metricMember.getName())
							.with(MemberCondition::setRange, RangeEnum.ONLY.getIndex() + "")
							.with(MemberCondition::setId, metricMember.getId())
							.with(MemberCondition::setLongnumber, metricMember.getLongNumber())
							.with(MemberCondition::setProp, false)
							.build();
					Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
					FormulaCondition newScope = Builder.of(FormulaCondition::new)
							.with(FormulaCondition::setDimension, metricDim.getId())
							.with(FormulaCondition::setDimensionNumber, metricDim.getNumber())
							.with(FormulaCondition::setDimShortNumber, metricDim.getShortNumber())
							.with(FormulaCondition::setMemberList, Collections.singletonList(newMember))
							.build();
					useScopeList.add(newScope);
					oneRowVal[7] = JSON.toJSONString(useScopeList);
				}
				// rule较老时存在的.F`Function(val1,val2,val3)的处理
				String fformulastring = row.getString("fformulastring");
				if (fformulastring.contains("F`")) {
					// The formula is split at each "MBR:[F`". In every piece after the first, the
					// text before the next backtick is the function name. For functions whose enum
					// reports isCut, the name, a backtick and the text up to and including the
					// first ']' are kept, and then everything through the first ')' is dropped.
					// Example: piece Fn`X]a,b)rest becomes Fn`X]rest. Other pieces are appended
					// unchanged.
					String[] splits = fformulastring.split("MBR:\\[F`");
					StringBuilder stringBuilder = new StringBuilder(splits[0]);
					stringBuilder.append("MBR:[F`");
					for (int i = 1; i < splits.length; i++) {
						String split = splits[i];
						int backtickPos = split.indexOf('`');
						String funcName = split.substring(0, backtickPos);
						if (RuleFunctionEnum.getFunctionEnumByName(funcName).isCut()) {
							String afterString = split.substring(backtickPos + 1);
							stringBuilder.append(funcName).append('`');
							int bracketPos = afterString.indexOf(']');
							String afterSubString = afterString.substring(0, bracketPos + 1);
							stringBuilder.append(afterSubString);
							int parenPos = afterString.indexOf(')');
							String afterSubString2 = afterString.substring(parenPos + 1);
							stringBuilder.append(afterSubString2);
						} else {
							stringBuilder.append(split);
						}
					}
					fformulastring = stringBuilder.toString();
				}
				oneRowVal[8] = fformulastring;
				oneRowVal[9] = fname;
				valuse.add(oneRowVal);
			}
		}
		if (valuse.size() > 0) {
			// One batch covers every unmigrated rule; no statement runs when all rows were
			// skipped.
			String sql = "update t_eb_bizruleset set fbizmodels = ?,fbizctrlrangeid = ? ,fleftmemberid = ? ,fmaindimensionid = ? ,findex = ? ,fgroupid = ? ,fnumber = ? , fusescope=? , fformulastring = ? ,fdescription = ? where fid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
		}
	}

	/**
	 * Rewrites the function info JSON of every function row belonging to the model's rules. Values
	 * under account and returnperiod that start with "formult" are replaced by the JSON of the
	 * matching formula-member row, and the member key is stored alongside. Every row is
	 * re-serialised and updated, even when nothing was replaced.
	 */
	private void upFunctionTable(long modelId) {
		List<Object[]> valuse = new ArrayList<>(16);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		try (DataSet dataSet = DB.queryDataSet("getBizRuleAcctInfo", BgFormConstant.DBROUTE, "select fid,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)",
				new Object[]{modelId})) {
			for (Row row : dataSet) {
				Object[] oneRowVal = new Object[2];
				oneRowVal[1] = row.getLong("fid");
				String ffunctioninfostr = row.getString("ffunctioninfostr");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(ffunctioninfostr, Map.class);
				if (allValues != null) {
					Object accountMemberKey = allValues.get("account");
					if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{accountMemberKey.toString()});
						// Uses the first row found for the member key, so such a row must exist
						// for the key.
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo accountMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						// The new JSON replaces the key, and the member key is also kept
						// separately under accountmemberkey; returnperiod is handled the same way
						// below.
						allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
						allValues.put("accountmemberkey", accountMemberPojo.getMemberKey());
					}
					Object periodMemberKey = allValues.get("returnperiod");
					if (periodMemberKey != null && StringUtils.isNotBlank(periodMemberKey.toString()) && periodMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{periodMemberKey.toString()});
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo periodMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
						allValues.put("returnperiodmemberkey", periodMemberPojo.getMemberKey());
					}
				}
				oneRowVal[0] = JsonUtils.getJsonString(allValues);
				valuse.add(oneRowVal);
			}
			// The batch runs inside the try-with-resources, while the function-row DataSet is
			// still open.
			if (valuse.size() > 0) {
				String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
				DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
			}
		}
	}

	private FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap) {
		// Builds the member from one t_eb_bizruleformulaacc row: key, main member id, rule id and
		// the referenced dimension members parsed from fdimenstionjsonfix.
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
		accountMemberPojo.setMainDimMemberId(Convert.toLong(stringObjectMap.get("fmemberid")));
		accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));
		List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
		String fdimenstionjsonfixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
		// 兼容处理（"',' '#' '`' '[' ']'"格式转换为Json格式）
		if (!fdimenstionjsonfixString.startsWith("[{")) {
			fdimenstionjsonfixString = changeStr(fdimenstionjsonfixString);
		}
		List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString, FormulaMemberDto.class);
		if (CollectionUtils.isNotEmpty(formulaMemberDtoList)) {
			for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
				DimMemberPojo dimMemberPojo = new DimMemberPojo();
				dimMemberPojo.setId(formulaMemberDto.getId());
				dimMemberPojo.setNumber(formulaMemberDto.getNumber());
				dimMemberPojo.setName(formulaMemberDto.getName());
				dimMemberPojo.setDimNumber(formulaMemberDto.getDimNumber());
				dimMemberPojo.setDimShortNumber(formulaMemberDto.getDimShortNumber());
				dimMemberPojo.setLongNumber(formulaMemberDto.getLongNumber());
				// For Account members, the dataset number is looked up through the model cache and
				// the dataset entity, so the member must exist in the cache.
				if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(formulaMemberDto.getDimNumber())) {
					//如果为科目则需要设置数据集编码
					Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), formulaMemberDto.getNumber());
					Long datasetId = member.getDatasetId();
					DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
					String dataModelNumber = dynamicObject.getString("number");
					dimMemberPojo.setDataModelNumber(dataModelNumber);
				}
				refDimMembers.add(dimMemberPojo);
			}
		}
		accountMemberPojo.setRefDimMembers(refDimMembers);
		return accountMemberPojo;
	}

	private void upMembTable(long modelId) {
		// Maps each rule of the model to its main dimension, which upMainTable has just set; a
		// null or 0 id maps to null.
		List<Map<String, Object>> bizrulesetRowMapList
				= DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"),
				"select fid,fmaindimensionid from t_eb_bizruleset where FMODEL = ?",
				ObjUtils.getObjectArray(modelId));
		if (CollectionUtils.isEmpty(bizrulesetRowMapList)) {
			return;
		}

		List<Object[]> valuse = new ArrayList<>(16);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

		Map<Long, Dimension> bizruleIdDimensionMap = new HashMap<>(16);
		for (Map<String, Object> bizrulesetRowMap : bizrulesetRowMapList) {
			Long bizruleIdLong = ObjUtils.getLong(bizrulesetRowMap.get("fid"));
			Long fmaindimensionidLong = ObjUtils.getLong(bizrulesetRowMap.get("fmaindimensionid"));
			Dimension dimension = null;
			if (fmaindimensionidLong != null && fmaindimensionidLong != 0L) {
				dimension = modelCache.getDimension(fmaindimensionidLong);
			}
			bizruleIdDimensionMap.put(bizruleIdLong, dimension);
		}

		List<Map<String, Object>> rowMapList
				= DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"),
				"select fpkid,fruleid,faccountid,fdimenstionjsonfix from t_eb_bizruleformulaacc where FRULEID in (select fid from t_eb_bizruleset where FMODEL = ?)",
				ObjUtils.getObjectArray(modelId));

		// fmemberid defaults to faccountid and may be replaced below by the main-dimension member
		// found in the JSON. Rows with an empty JSON string are still updated with that default
		// and the empty string.
		for (Map<String, Object> map : rowMapList) {
			Object[] oneRowVal = new Object[3];
			oneRowVal[2] = ObjUtils.getLong(map.get("fpkid"));
			oneRowVal[0] = ObjUtils.getLong(map.get("faccountid"));
			String dimensionjsonfix = ObjUtils.getString(map.get("fdimenstionjsonfix"));
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimensionjsonfix)) {
				// 非Json格式时先转换为Json格式
				if (!dimensionjsonfix.startsWith("[{")) {
					dimensionjsonfix = changeStr(dimensionjsonfix);
				}

				Long fruleidLong = ObjUtils.getLong(map.get("fruleid"));
				Dimension dimension = bizruleIdDimensionMap.get(fruleidLong);
				//规则没有主维度时不更新该行
				if (dimension == null) {
					continue;
				}
				// A trailing backtick is stripped before parsing.
				if (dimensionjsonfix.endsWith("`")) {
					dimensionjsonfix = dimensionjsonfix.substring(0, dimensionjsonfix.length() - 1);
				}
				DimMemberPojo[] dimMemberPojoArray = JsonUtils.readValue(dimensionjsonfix, DimMemberPojo[].class);
				// The first non-null member whose dimension number equals the rule's main
				// dimension supplies the new fmemberid, but only when its id is neither null nor
				// 0.
				Optional<DimMemberPojo> dimMemberPojoOptional = Arrays.stream(dimMemberPojoArray)
						.filter(dimMemberPojo -> dimMemberPojo != null &&
								dimension.getNumber().equals(dimMemberPojo.getDimNumber()))
						.findFirst();
				if (dimMemberPojoOptional.isPresent()) {
					Long dimMemberPojoIdLong = dimMemberPojoOptional.get().getId();
					if (dimMemberPojoIdLong != null && dimMemberPojoIdLong != 0L) {
						oneRowVal[0] = dimMemberPojoIdLong;
					}
				}
			}
			oneRowVal[1] = dimensionjsonfix;
			valuse.add(oneRowVal);
		}
		if (valuse.size() > 0) {
			String sql = "update t_eb_bizruleformulaacc set fmemberid = ?,fdimenstionjsonfix = ? where fpkid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
		}
	}

	// 将以`分隔的旧格式成员串转换为DimMemberPojo列表的Json字符串
	// 每个成员的值依次为：id,number,longNumber,name,dimNumber,dimShortNumber[,dataSetNumber]
	private String changeStr(String s) {
		// Java's split drops trailing empty strings, so a trailing backtick adds no segment. Each
		// segment loses its first and last characters and all spaces, names included, before being
		// split on commas. Example: [1, M1, L1, Name, Account, A] becomes id 1, number M1, long
		// number L1, name Name, dimension Account, short number A.
		String[] split = s.split("`");
		List<DimMemberPojo> memberPojos = new ArrayList<>(16);
		String dataSetNum = null;
		for (String segment : split) {
			String substring = segment.substring(1, segment.length() - 1).replace(" ", "");
			String[] values = substring.split(",");
			Long id = Long.valueOf(values[0]);
			String number = values[1];
			String longNumber = values[2];
			String name = values[3];
			String dimNum = values[4];
			String shortDimNum = values[5];
			// dataSetNum is not reset per segment, so a six-value segment after a seven-value one
			// inherits the earlier dataset number.
			if (values.length > 6) {
				dataSetNum = values[6];
			}
			DimMemberPojo memberPojo = new DimMemberPojo(id, number, longNumber, name, dimNum, shortDimNum, dataSetNum);
			memberPojos.add(memberPojo);
		}
		return SerializationUtils.toJsonString(memberPojos);
	}

	private Map<Long, Long> getDataSetAndBizModel(long modelId) {
		// Dataset id to business model id for the model; upMainTable writes the business model id
		// as fbizctrlrangeid.
		Map<Long, Long> allDataSetId = new HashMap<>();
		try (DataSet dataSet = DB.queryDataSet("getDataSetAndBizModel", BgFormConstant.DBROUTE,
				"select fid,fbizmodelid from t_eb_dataset where fmodel=?",
				new Object[]{modelId})) {
			for (Row row : dataSet) {
				Long bizModelId = row.getLong("fbizmodelid");
				Long dataSetId = row.getLong("fid");
				allDataSetId.put(dataSetId, bizModelId);
			}
		}
		return allDataSetId;
	}

	private Map<Long, Long> getAccountDimIdAndModel(long modelId) {
		Map<Long, Long> allAccountDimId = new HashMap<>();
		try (DataSet dataSet = DB.queryDataSet("getAccountDimInfo", BgFormConstant.DBROUTE, "select fmodelid,fid from t_eb_dimension where fmodelid =? and fnumber = 'Account'", new Object[]{modelId})) {
			for (Row row : dataSet) {
				// Rows are keyed by their fmodelid, so a later row for the same model replaces an
				// earlier one's dimension id.
				modelId = row.getLong("fmodelid");
				Long dimId = row.getLong("fid");
				allAccountDimId.put(modelId, dimId);
			}
		}
		return allAccountDimId;
	}


	/**
	 * 根据规则获取所分配的模板对应的任务
	 */
	public List<TemplateTaskDto> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
		// Collects every template of the rule's business model, builds scopes with the flag true,
		// and keeps the non-empty scopes that intersect the rule's left members; nothing is
		// written.
		List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleDto.getBizCtrlRangeId());
		List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
		List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(
				templateList, ruleDto.getBizCtrlRangeId(), true);

		Map<String, Set<String>> leftMemberNumberMap = ruleDto.getLeftMembers();

		List<TemplateTaskDto> notEmpList = templateTaskDtos.stream()
				.filter(item -> MapUtils.isNotEmpty(item.getDimScope()))
				.collect(Collectors.toList());

		return notEmpList.stream()
				.filter(item -> checkRelate(item.getDimScope(), leftMemberNumberMap))
				.collect(Collectors.toList());
	}

	public void disableRules(Long bizModelId, Set<Long> delIds) {
		// Nothing happens for an empty id set, including the link-table delete and the cache
		// clear.
		if (CollectionUtils.isEmpty(delIds)) {
			return;
		}

		String fields = "id,number,successors,offsetsuccessors";
		// Only rules of this business model whose ruletype is not "1" are scanned for successors.
		QFilter qFilter = new QFilter("ruletype", "!=", "1");
		qFilter.and("bizctrlrange", "=", bizModelId);
		DynamicObjectCollection ruleDtos = QueryServiceHelper.query("eb_bizruleset", fields, qFilter.toArray());
		List<RuleDto> updateRules = Lists.newArrayList();
		try (TXHandle tx = TX.required()) {
			DynamicObject currRule = null;
			try {
				for (DynamicObject rule : ruleDtos) {
					currRule = rule;
					String successors = rule.getString("successors");
					successors = successors == null ? "" : successors;
					String offsetsuccessors = rule.getString("offsetsuccessors");
					offsetsuccessors = offsetsuccessors == null ? "" : offsetsuccessors;

					// A rule with blank successors is skipped even if its offset successors
					// contain deleted ids.
					if (StringUtils.isBlank(successors)) {
						continue;
					}
					String[] suSplit = StringUtils.split(successors, ",");
					// Lists are comma separated; a value that is not a number throws, which the
					// catch below turns into a rollback.
					Set<Long> successorSet = Arrays.stream(suSplit).map(Long::parseLong).collect(Collectors.toSet());
					Sets.SetView<Long> suInterSet = Sets.intersection(successorSet, delIds);

					String[] offsuSplit = StringUtils.split(offsetsuccessors, ",");
					Set<Long> offsuccessorSet = Arrays.stream(offsuSplit).map(Long::parseLong).collect(Collectors.toSet());
					Sets.SetView<Long> offsuInterSet = Sets.intersection(offsuccessorSet, delIds);
					// Rules that reference none of the deleted ids are left unchanged.
					if (suInterSet.isEmpty() && offsuInterSet.isEmpty()) {
						continue;
					}
					Set<Long> suSaveSet = successorSet.stream().filter(item -> !suInterSet.contains(item)).collect(Collectors.toSet());
					Set<Long> offsuSaveSet = offsuccessorSet.stream().filter(item -> !offsuInterSet.contains(item)).collect(Collectors.toSet());

					RuleDto updateRule = Builder.of(RuleDto::new)
							.with(RuleDto::setId, rule.getLong("id"))
							.build();
					// The kept ids are joined from sets, so their order is not kept and duplicates
					// are merged; an emptied list is stored as "".
					updateRule.setSuccessors(suSaveSet
							.stream()
							.map(item -> item + "")
							.collect(Collectors.joining(",")));
					updateRule.setOffSuccessors(offsuSaveSet
							.stream()
							.map(item -> item + "")
							.collect(Collectors.joining(",")));
					updateRules.add(updateRule);
				}

				//update
				if (!updateRules.isEmpty()) {
					String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
					List<Object[]> adjObjs = new ArrayList<>(10);
					for (RuleDto rule : updateRules) {
						adjObjs.add(new Object[]{rule.getSuccessors(), rule.getOffSuccessors(), rule.getId()});
					}
					DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
				}
			} catch (Throwable ex) {
				if (currRule != null) {
					log.error("disableRules error:" + currRule.getString("number"), ex);
				}
				tx.markRollback();
				throw ex;
			}
		}

		// Runs only after the successor updates completed without an exception, and outside their
		// transaction; it removes every template link of the deleted rules.
		String inSql = delIds.stream()
				.map(item -> item + "")
				.collect(Collectors.joining(",", "(", ")"));
		String delSql = "delete from t_eb_leafbizruletempdis where fbizrule in " + inSql;
		DB.execute(BgBaseConstant.epm, delSql);

		//clear ruleCache
		RuleCacheService.getInstance().clearCache(bizModelId);
	}


}
