/*
 * Works out which templates, and which members of the entity dimension, the current user may use
 * within a model. It reads permission records from "eb_templateuser_entity" and filters them by
 * model, by the user and the user's groups, by template, and optionally by entity. Model
 * administrators skip the query and get a result flagged as having all permission. Scheme-based
 * lookups first read scheme-to-template links from t_eb_templateorg, then map each permission
 * record back to the schemes that use its template. Entity ranges are expanded into member IDs
 * through the model cache and the member property cache.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模板权限相关
 */
public class TemplatePermServiceHelper {
	private static final Log log = LogFactory.getLog(TemplatePermServiceHelper.class);

	/**
	 * Returns null when the map has no entry for the scheme, for example when a non-administrator
	 * has no matching record.
	 */
	public static TemplateUserQueryResult getTemplateEntityPerm(Long modelId, TemplateTypeEnum templateType, Long schemeId) {
		Set<Long> schemeIds = Collections.singleton(schemeId);
		Map<Long, TemplateUserQueryResult> templatePermMap = getTemplateEntityPermMap(modelId, templateType, schemeIds);
		return templatePermMap.get(schemeId);
	}

	/**
	 * 按方案获取当前用户的组织权限
	 * 
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param schemeIds 方案id
	 * @return Map<方案ID, 查询结果>
	 */
	public static Map<Long, TemplateUserQueryResult> getTemplateEntityPermMap(Long modelId, TemplateTypeEnum templateType, Set<Long> schemeIds) {
		// Keyed by scheme ID. A scheme that matches no usable record gets no entry.
		Map<Long, TemplateUserQueryResult> result = new HashMap<>(16);
		// 如果是模型管理员，直接返回所有权限
		boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
		// Every requested scheme gets a full-permission result without querying the database.
		if (modelAdmin) {
			for (Long schemeId : schemeIds) {
				TemplateUserQueryResult queryResult = new TemplateUserQueryResult();
				queryResult.setSchemeId(schemeId);
				queryResult.setHasAllPerm(true);
				result.put(schemeId, queryResult);
			}
			return result;
		}

		QFBuilder qfBuilder = new QFBuilder();
		// 添加组织模型过滤条件
		addModelQFilter(qfBuilder, modelId);
		// 添加用户过滤
		addUserQFilter(qfBuilder);

		// Filled as a side effect of getTemplatesBySchemeIds: template ID mapped to the requested
		// schemes that reference it. One template can belong to several schemes.
		Map<Long, Set<Long>> templateSchemeMap = new HashMap<>(16);
		// 根据方案查询模板
		Set<Long> templates = getTemplatesBySchemeIds(schemeIds, templateType, templateSchemeMap);
		addTemplateQFilter(qfBuilder, templates, templateType);

		DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity",
				"id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype", qfBuilder.toArrays());
		// No permission records means an empty map, so every scheme lookup by the caller yields
		// null.
		if (records.size() == 0) {
			return result;
		}
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		// Schemes already granted every entity are recorded here so later records for them are
		// skipped and their results are not overwritten.
		Set<Long> hasAllEntityPermSchemeIds = new HashSet<>(16);
		for (DynamicObject record : records) {
			// 当事人权限对应的模板
			Long template = null;
			// For any other template type, template stays null and every record is skipped.
			if (TemplateTypeEnum.APPLY == templateType) {
				template = record.getLong("applytemplate");
			} else if (TemplateTypeEnum.BUDGET == templateType) {
				template = record.getLong("templateid");
			}
			if (template == null) {
				continue;
			}
			Set<Long> refSchemeIds = templateSchemeMap.get(template);
			// A record is skipped if its template is not linked to a requested scheme, or if all
			// of that template's schemes already have full permission.
			if (refSchemeIds == null || hasAllEntityPermSchemeIds.containsAll(refSchemeIds)) {
				continue;
			}
			// This mutates the set stored in templateSchemeMap, so the removal persists for later
			// records of the same template. Example: template T in schemes {A, B} with A already
			// full leaves {B}.
			refSchemeIds.removeAll(hasAllEntityPermSchemeIds);	//去除组织权限为 全部数据的方案
			long entityId = record.getLong("entityid");
			String entityRange = record.getString("entity_range");
			// Entity ID 0 or an empty range means unrestricted. A fresh full-permission result
			// replaces any partial entity set gathered earlier for that scheme.
			if (entityId == 0 || StringUtils.isEmpty(entityRange)) {	//所有权限
				refSchemeIds.forEach(e -> {
					hasAllEntityPermSchemeIds.add(e);
					TemplateUserQueryResult queryResult = new TemplateUserQueryResult();
					queryResult.setHasAllPerm(true);
					queryResult.setSchemeId(e);
					result.put(e, queryResult);
				});
				continue;
			}
			String dimNumber = SysDimensionEnum.Entity.getNumber();
			String entityType = record.getString("entitytype");
			List<Member> members = null;
			// For the property type, the members are those whose custom property value is
			// entityId. For the entity type, the record's member is looked up by ID and expanded
			// with the range code, which must parse as an integer here.
			if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {
				Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
				members = memberPropCache.getMembersByPropValues(dimId, entityId);
			} else if (EntityTypeEnum.ENTITY.getCode().equals(entityType)) {
				Member member = modelCacheHelper.getMember(dimNumber, entityId);
				members = modelCacheHelper.getMember(dimNumber, member.getNumber(), Integer.parseInt(entityRange));
			}
			// Other entity types, or an empty expansion, add nothing for this record.
			if (members == null || members.size() == 0) {
				continue;
			}
			// Member IDs are unioned into each scheme's set across records. Example: one record
			// gives {10, 11} and another gives {11, 12}, so the scheme ends with {10, 11, 12}.
			for (Long refSchemeId : refSchemeIds) {
				TemplateUserQueryResult queryResult = result.get(refSchemeId);
				Set<Long> entitySet;
				if (queryResult == null) {
					queryResult = new TemplateUserQueryResult();
					entitySet = new HashSet<>(16);
					queryResult.setEntityIds(entitySet);
					result.put(refSchemeId, queryResult);
				} else {
					entitySet = queryResult.getEntityIds();
				}
				queryResult.setSchemeId(refSchemeId);
				members.forEach(e -> entitySet.add(e.getId()));
			}
		}
		return result;
	}

	/**
	 * 查询当前用户在这个组织下的模板权限
	 * 
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param entityId 组织id
	 */
	public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Long entityId) {
		// The cast selects the Set overload. A null template set means no template filter is
		// added.
		return getUserTemplatePerm(modelId, templateType, (Set<Long>) null, entityId);
	}

	/**
	 * 查询当前用户在某个方案下拥有的模板权限
	 * 
	 * @param modelId 组织模型id
	 * @param schemeId 方案id
	 * @param templateType 模板类型
	 * @param entityId 组织id
	 */
	public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, Long schemeId, TemplateTypeEnum templateType, Long entityId) {
		// 先查询方案下的模板
		Set<Long> schemeIds = Collections.singleton(schemeId);
		// No scheme map is needed here, only the template IDs of the one scheme.
		Set<Long> templates = getTemplatesBySchemeIds(schemeIds, templateType, null);
		return getUserTemplatePerm(modelId, templateType, templates, entityId);
	}

	/**
	 * 检查是否有指定模板的权限
	 * 
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param templateId 模板id
	 * @param entityId  组织id
	 */
	public static boolean checkHasTemplatePerm(Long modelId, TemplateTypeEnum templateType, Long templateId, Long entityId) {
		Set<Long> templates = Collections.singleton(templateId);
		// For a non-administrator, the result holds the template IDs from records that survive the
		// entity filtering.
		TemplateUserQueryResult userTemplatePerm = getUserTemplatePerm(modelId, templateType, templates, entityId);
		Set<Long> templateIds = userTemplatePerm.getTemplates();
		// True when at least one record for the given template remains.
		return templateIds.size() != 0;
	}

	/**
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param templateIds 需要过滤的模板范围
	 * @param entityId 组织
	 */
	public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Long entityId) {
		boolean notIncludeEntity = false;
		Set<Long> entityIds = Collections.singleton(entityId);
		// Entity 0 switches to records with no entity restriction. addEntityQFilter then returns
		// before reading the singleton set.
		if (entityId == 0) {
			notIncludeEntity = true;
		}
		return getUserTemplatePerm(modelId, templateType, templateIds, entityIds, notIncludeEntity);
	}

	/**
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 */
	public static TemplateUserQueryResult getUserTemplatePermByModel(Long modelId, TemplateTypeEnum templateType) {
		// filterEntity is false, so no entity condition is added and every template record of the
		// user in the model is considered.
		return getUserTemplatePerm(modelId, templateType, null, new HashSet<>(16), false, false);
	}

	/**
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param templateIds  需要过滤的模板范围
	 */
	public static TemplateUserQueryResult getUserTemplatePermWithoutEntity(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds) {
		// Same as the model-wide query, but restricted to the given templates when templateIds is
		// non-null.
		return getUserTemplatePerm(modelId, templateType, templateIds, new HashSet<>(16), false, false);
	}

	/**
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param templateIds 需要过滤的模板范围
	 * @param entityIds 组织范围
	 */
	public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds) {
		return getUserTemplatePerm(modelId, templateType, templateIds, entityIds, false);
	}

	/**
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param templateIds 需要过滤的模板范围
	 * @param entityIds 组织范围
	 * @param notIncludeEntity 为true时只查询不限组织的权限
	 */
	private static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds, boolean notIncludeEntity) {
		// Entity filtering is on by default for the overloads that reach this method.
		return getUserTemplatePerm(modelId, templateType, templateIds, entityIds, notIncludeEntity, true);
	}

	/**
	 * @param modelId 组织模型id
	 * @param templateType 模板类型
	 * @param templateIds 需要过滤的模板范围
	 * @param entityIds 组织范围
	 * @param notIncludeEntity 为true时只查询不限组织的权限
	 * @param filterEntity 是否过滤组织权限
	 */
	private static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds, boolean notIncludeEntity,
			boolean filterEntity) {
		TemplateUserQueryResult result = new TemplateUserQueryResult();
		// 如果是模型管理员，直接返回所有权限
		boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
		if (modelAdmin) {
			result.setHasAllPerm(true);
			return result;
		}

		QFBuilder qfBuilder = new QFBuilder();
		// 添加组织模型过滤条件
		addModelQFilter(qfBuilder, modelId);
		// 添加用户过滤
		addUserQFilter(qfBuilder);
		// 添加模板权限过滤
		addTemplateQFilter(qfBuilder, templateIds, templateType);

		// Filled by addEntityQFilter with the requested entities. It is then passed to
		// removeNotIncludeRecord to drop records whose range does not cover them.
		Set<Long> selectedMemberIds = new HashSet<>(16);
		// 添加组织权限过滤条件
		addEntityQFilter(qfBuilder, entityIds, selectedMemberIds, modelId, notIncludeEntity, filterEntity);
		DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity",
				"id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype", qfBuilder.toArrays());
		// 移除组织范围不包含的权限
		TemplatePermQueryUtil.removeNotIncludeRecord(records, null, selectedMemberIds, modelId);
		Set<Long> templates = new HashSet<>(16);
		// Only the template IDs are collected, as a set, so duplicate records collapse. Any other
		// template type yields an empty set.
		for (DynamicObject record : records) {
			String templateField;
			if (TemplateTypeEnum.BUDGET == templateType) {
				templateField = "templateid";
			} else if (TemplateTypeEnum.APPLY == templateType) {
				templateField = "applytemplate";
			} else {
				continue;
			}
			long templateId = record.getLong(templateField);
			templates.add(templateId);
		}
		result.setTemplates(templates);
		return result;
	}

	/**
	 * 获取组织权限的详细情况，即模板与entityId的对应关系
	 */
	public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds) {
		// Unlike getUserTemplatePerm, this records each template's entity scope rather than just
		// template IDs.
		TemplateUserQueryResult result = new TemplateUserQueryResult();
		// 如果是模型管理员，直接返回所有权限
		boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
		if (modelAdmin) {
			result.setHasAllPerm(true);
			return result;
		}

		QFBuilder qfBuilder = new QFBuilder();
		// 添加组织模型过滤条件
		addModelQFilter(qfBuilder, modelId);
		// 添加用户过滤
		addUserQFilter(qfBuilder);
		// 添加模板权限过滤
		addTemplateQFilter(qfBuilder, templateIds, templateType);

		Set<Long> selectedMemberIds = new HashSet<>(16);
		// 添加组织权限过滤条件
		addEntityQFilter(qfBuilder, entityIds, selectedMemberIds, modelId, false, true);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity",
				"id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype", qfBuilder.toArrays());
		// 移除组织范围不包含的权限
		TemplatePermQueryUtil.removeNotIncludeRecord(records, null, selectedMemberIds, modelId);
		for (DynamicObject record : records) {
			String templateField;
			if (TemplateTypeEnum.BUDGET == templateType) {
				templateField = "templateid";
			} else if (TemplateTypeEnum.APPLY == templateType) {
				templateField = "applytemplate";
			} else {
				continue;
			}
			long templateId = record.getLong(templateField);
			long entityId = record.getLong("entityid");
			String entityRange = record.getString("entity_range");
			// An empty range is stored as entity 0, which marks an unrestricted grant. The
			// supplier still receives the raw entityId.
			long finalEntityId = StringUtils.isEmpty(entityRange) ? 0L : entityId;
			// The range expansion is passed as a supplier, so it is deferred to
			// addTemplateEntityResult rather than computed here.
			result.addTemplateEntityResult(templateId, finalEntityId, () -> getRefEntitySet(modelCacheHelper, memberPropCache, entityId, entityRange, record.getString("entitytype")));
		}
		return result;
	}

	/**
	 * 根据指定字段值删除模板权限当事人记录
	 */
	public static void deleteRefTemplatePermRecord(String fieldKey, Collection<Long> fieldValues) {
		// Deletes every record whose field value is in the collection. No model or user condition
		// is applied.
		QFilter qfilter = new QFilter(fieldKey, "in", fieldValues);
		DeleteServiceHelper.delete("eb_templateuser_entity", new QFilter[] { qfilter });
	}

	private static Set<Long> getRefEntitySet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, long entityId, String entityRange, String entityType) {
		// Unrestricted records expand to an empty set. Callers tell them apart by the entity 0
		// given alongside.
		if (entityId != 0 && !StringUtils.isEmpty(entityRange)) {
			String dimNumber = SysDimensionEnum.Entity.getNumber();
			List<Member> members = null;
			if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {	//自定义成员属性
				Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
				members = memberPropCache.getMembersByPropValues(dimId, entityId);
			} else if (EntityTypeEnum.ENTITY.getCode().equals(entityType)) { //实体
				Member member = modelCacheHelper.getMember(dimNumber, entityId);
				// The range code must be numeric, and the member is expected to exist in the model
				// cache.
				members = modelCacheHelper.getMember(dimNumber, member.getNumber(), Integer.parseInt(entityRange));
			}
			Set<Long> entitySet = new HashSet<>(16);
			if (members != null) {
				members.forEach(e -> entitySet.add(e.getId()));
			}
			return entitySet;
		}
		return new HashSet<>(16);
	}

	private static void addModelQFilter(QFBuilder qfBuilder, Long modelId) {
		qfBuilder.add(new QFilter("modelid", "=", modelId));
	}

	/**
	 * 添加当前用户及其所属用户组的过滤条件
	 */
	private static void addUserQFilter(QFBuilder qfBuilder) {
		// Records granted to a group store the group ID in "userid", so the group IDs are merged
		// into the same filter list as the user.
		Set<Long> userIds = new HashSet<>(16);
		userIds.add(UserUtils.getUserId());
		// 加入用户所属的用户组
		Map<Long, List<Long>> usrGrpUserList = getUsrGrpUserList(userIds);
		usrGrpUserList.forEach((key, value) -> userIds.addAll(value));
		qfBuilder.add(new QFilter("userid", "in", userIds));
	}

	private static void addTemplateQFilter(QFBuilder qfBuilder, Set<Long> templates, TemplateTypeEnum templateType) {
		// A null template set adds no template condition, which widens the query to all of the
		// user's templates.
		if (templates == null) {
			return;
		}
		String templateField = null;
		if (TemplateTypeEnum.BUDGET == templateType) {
			templateField = "templateid";
		} else if (TemplateTypeEnum.APPLY == templateType) {
			templateField = "applytemplate";
		}
		qfBuilder.add(new QFilter(templateField, "in", templates));
	}

	/**
	 * Builds the list of entity IDs a record may carry and still be relevant: the requested
	 * members, the property values those members carry, the IDs added by
	 * TemplatePermQueryUtil.addAncestors, and 0. Example: requesting {5}, where member 5 carries
	 * property value 90, gives [5, 90, …, 0].
	 */
	private static void addEntityQFilter(QFBuilder qfBuilder, Set<Long> entityIds, Set<Long> selectedMemberIds, Long modelId, boolean notIncludeEntity, boolean filterEntity) {
		// Only records with entity 0 match, so any entity-specific grant is excluded.
		if (notIncludeEntity) {	//只查询不限组织的权限
			qfBuilder.add(new QFilter("entityid", "=", 0L));
			return;
		}
		// An empty or null entity set, or filterEntity false, leaves the entity column unfiltered.
		if (entityIds == null || entityIds.size() == 0 || !filterEntity) {
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		// 选择所有的组织
		List<Long> toQueryEntityIds = new ArrayList<>(16);
		Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
		toQueryEntityIds.addAll(entityIds);
		// selectedMemberIds is an output parameter that the caller later hands to
		// removeNotIncludeRecord.
		selectedMemberIds.addAll(entityIds);
		List<CustomPropRelation> propRelations = memberPropCache.getPropRelations();
		propRelations.stream().filter(e -> entityIds.contains(e.getMemberId())).forEach(e -> {
			Long propValueId = e.getPropValueId();
			// Checked against the list so each property value is added once.
			if (!toQueryEntityIds.contains(propValueId)) {
				toQueryEntityIds.add(propValueId);
			}
		});
		if (selectedMemberIds.size() != 0) {
			Set<Long> ancestors = new HashSet<>(selectedMemberIds);
			for (Long memberId : selectedMemberIds) {
				TemplatePermQueryUtil.addAncestors(ancestors, dimension, toQueryEntityIds, null, memberId);
			}
		}
		// Records with entity 0 apply to all entities, so they must always match.
		toQueryEntityIds.add(0L);//所有组织
		qfBuilder.add(new QFilter("entityid", "in", toQueryEntityIds));
	}

	private static Set<Long> getTemplatesBySchemeIds(Set<Long> schemeIds, TemplateTypeEnum templateType, Map<Long, Set<Long>> templateSchemeMap) {
		Set<Long> templates = new HashSet<>(16);
		// Budget templates use ftemplateid and apply templates use fapplytemplateid. The column
		// name also serves as the key for reading each row.
		String templateFieldKey = "ftemplateid";
		if (TemplateTypeEnum.APPLY == templateType) {
			templateFieldKey = "fapplytemplateid";
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select " + templateFieldKey + ", fschemeid from t_eb_templateorg where ");
		sqlBuilder.appendIn("fschemeid", schemeIds.toArray());
		// Grouping by template and scheme returns each pair once.
		sqlBuilder.append(" group by " + templateFieldKey + ", fschemeid");
		try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
			while (dataSet != null && dataSet.hasNext()) {
				Row next = dataSet.next();
				Long templateId = next.getLong(templateFieldKey);
				// A zero template ID means the row has no template of this type, so it is left out
				// of both outputs.
				if (templateId == 0) {
					continue;
				}
				templates.add(templateId);
				if (templateSchemeMap != null) {
					Set<Long> refSchemeIds = templateSchemeMap.computeIfAbsent(templateId, k -> new HashSet<>(16));
					refSchemeIds.add(next.getLong("fschemeid"));
				}
			}
		}
		return templates;
	}

	/**
	 * 获取用户所属的用户组
	 * 
	 * @param userIdSet 用户集合
	 * @return Map<用户ID, List<用户组ID>>
	 */
	public static Map<Long, List<Long>> getUsrGrpUserList(Set<Long> userIdSet) {

		// 参数校验
		if (null == userIdSet || userIdSet.isEmpty()) {
			// Returns an empty map, so the caller filters by the user ID alone.
			return new HashMap<>(1);
		}

		// 查询条件
		List<QFilter> qFilterList = new ArrayList<>(8);
		qFilterList.add(new QFilter("user", "in", userIdSet));

		// Each loaded row is one membership linking a user to a group.
		Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", "usergroup_id, user_id", qFilterList.toArray(new QFilter[0]));

		if (null == usrGrpUserMap || usrGrpUserMap.isEmpty()) {
			return new HashMap<>(1);
		}

		Map<Long, List<Long>> result = new HashMap<>(usrGrpUserMap.size());

		for (Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()) {
			DynamicObject dynamic = entry.getValue();
			if (null != dynamic) {
				// Memberships are grouped by user, so a user in several groups gets all of them in
				// one list.
				List<Long> groups = result.computeIfAbsent(dynamic.getLong("user_id"), k -> new ArrayList<>(16));
				groups.add(dynamic.getLong("usergroup_id"));
			}
		}

		return result;
	}
}
