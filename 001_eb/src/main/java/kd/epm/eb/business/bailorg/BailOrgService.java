/*
 * Reads and writes the links between a model's entity dimension members and administrative
 * organizations, which are stored as eb_bailorg_entity headers (model plus entity) with one entry
 * row per linked organization and a default flag. Read methods turn those rows into
 * BailOrgRelation objects keyed by entity member number. saveBailOrgRelation replaces the model's
 * whole stored set, so its map must hold every relation to keep. allocateBailOrgRelation merges
 * the stored relations with new one-to-one links found by matching member numbers to admin org
 * numbers, and its result is meant for saveBailOrgRelation. getOrgBuilder and getEntityName
 * together pick the member table and filter that the member list and tree queries use.
 */
package kd.epm.eb.business.bailorg;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.compress.utils.Sets;

/**
 * description: 主体组织公共类
 */
public class BailOrgService {

	/**
	 * Eagerly created shared instance; the class keeps no fields besides this, so every call works
	 * only from its arguments and the database.
	 */
	private static final BailOrgService instance = new BailOrgService();

	public static BailOrgService getInstance() {
		return instance;
	}


	/**
	 * 获取默认的归属组织的ID集合
	 *
	 * @param modelId 模型ID
	 * @param entityNumbers 多个主体实体Number；为空则返回空集合
	 * @return Map<String, Long> key为实体number, value为默认归属组织ID
	 */
	public Map<String, Long> getDefaultBailOrgIds(Long modelId, Set<String> entityNumbers) {

		// Empty model id or no numbers returns an empty map without querying.
		if (IDUtils.isEmptyLong(modelId)
			|| CollectionUtils.isEmpty(entityNumbers)) {
			return new HashMap<>(0);
		}

		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("entity.number", QCP.in, entityNumbers);
		// Only entry rows flagged default are read, one row per matching entry; Collectors.toMap
		// throws IllegalStateException if an entity number shows up twice, so each entity is
		// expected to have at most one default entry.
		qFilter.and("entryentity.default", QCP.equals, true);
		DynamicObjectCollection dataColl = QueryServiceHelper.query("eb_bailorg_entity", "entity.number,entryentity.bailorg.id", qFilter.toArray());
		if (CollectionUtils.isEmpty(dataColl)) {
			return new HashMap<>(0);
		}

		return dataColl.stream()
			.collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getLong("entryentity.bailorg.id")));
	}

	/**
	 * 获取某个体的归属组织信息
	 *
	 * @param modelId 模型ID
	 * @param entityNumber 主体视图成员Number
	 * @return 该主体的归属组织信息；无记录时返回null
	 */
	public BailOrgRelation getBailOrgRelation(Long modelId, String entityNumber) {

		QFilter qFilter = new QFilter("model", "=", modelId).and("entity.number", QCP.equals, entityNumber);
		DynamicObjectCollection entryEntity = QueryServiceHelper.query("eb_bailorg_entity",
				"entity.id,entryentity.bailorg.id as bailOrgId, entryentity.bailorg.name as bailOrgName, " +
						"entryentity.bailorg.number as bailOrgNumber, entryentity.default as default",
						qFilter.toArray());

		if (entryEntity == null || entryEntity.size() == 0) {
			return null;
		}
		BailOrgRelation bailOrgRelation = new BailOrgRelation();
		// The flat query repeats header fields on every entry row, so the entity id is read once
		// from the first row.
		bailOrgRelation.setEntityId(entryEntity.get(0).getLong("entity.id"));
		bailOrgRelation.setEntityNumber(entityNumber);
		for (DynamicObject entry : entryEntity) {
			bailOrgRelation.addBailOrg(new SimpleObject(entry.getLong("bailOrgId"), entry.getString("bailOrgName"), entry.getString("bailOrgNumber")));
			// If more than one entry were flagged default, the last one read would win.
			if (entry.getBoolean("default")) {
				bailOrgRelation.setDefaultBailId(entry.getLong("bailOrgId"));
			}
		}
		return bailOrgRelation;
	}

	/**
	 * 获取某个模型下的所有主体的归属组织信息
	 *
	 * @param modelId 模型ID
	 * @param entityNumbers 所有主体的Number，查询条件；null，则查询所有主体的归属；
	 * @return key为主体视图基础成员number, value为归属组织信息
	 */
	public Map<String, BailOrgRelation> getModelBailOrgRelation(Long modelId, Set<String> entityNumbers) {

		Map<String, BailOrgRelation> bailOrgRelationHashMap = new LinkedHashMap<>(16);

		QFilter qFilter = new QFilter("model", "=", modelId);
		if (entityNumbers != null) {
			qFilter.and("entity.number", QCP.in, entityNumbers);
		}
		// Full objects are loaded, unlike the flat query above, so each header's entry rows can be
		// read as a collection.
		DynamicObject[] bailOrgRelationObjects = BusinessDataServiceHelper.load("eb_bailorg_entity",
			"entity,entryentity.bailorg,entryentity.default", qFilter.toArray());
		if (bailOrgRelationObjects == null || bailOrgRelationObjects.length == 0) {
			return bailOrgRelationHashMap;
		}
		// Headers are keyed by entity number: a later header with the same number replaces an
		// earlier one, and headers with a null number are dropped. The result map's order follows
		// this HashMap's iteration, not load order.
		Map<String, DynamicObject> entityToBailInfoMap = new HashMap<>(bailOrgRelationObjects.length);
		for (DynamicObject object : bailOrgRelationObjects) {
			if (object.getString("entity.number") != null) {
				entityToBailInfoMap.put(object.getString("entity.number"), object);
			}
		}
		for (Map.Entry<String, DynamicObject> bailInfoEntry : entityToBailInfoMap.entrySet()) {
			String entityNumber = bailInfoEntry.getKey();
			DynamicObject object = bailInfoEntry.getValue();
			BailOrgRelation bailOrgRelation = new BailOrgRelation();
			bailOrgRelationHashMap.put(entityNumber, bailOrgRelation);
			bailOrgRelation.setEntityNumber(entityNumber);
			bailOrgRelation.setEntityId(object.getLong("entity.id"));
			DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				bailOrgRelation.addBailOrg(
						new SimpleObject(entry.getLong("bailorg.id"), entry.getString("bailorg.name"), entry.getString("bailorg.number"))
				);
				if (entry.getBoolean("default")) {
					bailOrgRelation.setDefaultBailId(entry.getLong("bailorg.id"));
				}
			}
		}
		return bailOrgRelationHashMap;
	}

	/**
	 * 保存所有的成员的归属组织
	 *
	 * @param modelId 模型ID
	 * @param allEntityBailOrgRelation 主体视图成员的归属组织信息
	 */
	public void saveBailOrgRelation(Long modelId, Map<String, BailOrgRelation> allEntityBailOrgRelation) {
		// A null map returns before anything is deleted, while an empty map deletes every stored
		// relation of the model and saves nothing.
		if (allEntityBailOrgRelation == null) return;
		// All of the model's records are removed first and then rebuilt, so any relation missing
		// from the map is lost.
		DeleteServiceHelper.delete("eb_bailorg_entity", new QFilter("model", "=", modelId).toArray());

		List<DynamicObject> objects = new ArrayList<>(allEntityBailOrgRelation.size());
		for (Map.Entry<String, BailOrgRelation> entry : allEntityBailOrgRelation.entrySet()) {
			String entityNumber = entry.getKey();
			BailOrgRelation bailOrgRelation = entry.getValue();
			List<SimpleObject> bailOrgs = bailOrgRelation.getBailOrgs();
			// Entries with no number or no organizations are not rewritten, which removes their
			// stored relation.
			if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(bailOrgs)) {
				continue;
			}
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_bailorg_entity");
			objects.add(object);
			object.set("model", modelId);
			object.set("entity", bailOrgRelation.getEntityId());
			DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
			for (SimpleObject bailOrg : bailOrgs) {
				DynamicObject bailOrgRow = entryEntity.addNew();
				bailOrgRow.set("bailorg", bailOrg.getId());
				// Example: orgs with ids 10 and 20 and default 20 give rows (10, false) and (20,
				// true); a default id matching no org leaves every row false.
				bailOrgRow.set("default", bailOrg.getId().equals(bailOrgRelation.getDefaultBailId()));
			}
		}
		if (objects.size() > 0) {
			DynamicObjectUtils.save(objects);
		}
	}

	/**
	 * 某模型下、维度视图下的所有成员数据
	 */
	public DynamicObjectCollection getEntityMemberObjects(Long modelId, String selectField, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {
		// The level,dseq,number ordering lists parents before children.
		QFBuilder orgBuilder = getOrgBuilder(modelId, entityViewNumber, isFilterManagePerm, numberLimitRange);
		String entityName = getEntityName(entityViewNumber);
		return QueryServiceHelper.query(entityName, selectField, orgBuilder.toArray(), "level,dseq,number");
	}

	/**
	 * 获取基础视图包括分析视图成员编码
	 * <p>
	 * 包含顶层 ROOT="Entity"
	 *
	 * @param modelId   Model
	 * @return List
	 */
	public List<String> getBaseViewEntityMemberContainAnalyse(Long modelId, boolean isFilterManagePerm, Set<String> numberLimitRange) {

		// A null view number makes getOrgBuilder keep analysis view members too, as long as the
		// offsetsource condition passes.
		DynamicObjectCollection manageEntityObjects = this.getEntityMemberObjects(modelId, "number", null, isFilterManagePerm, numberLimitRange);
		if (CollectionUtils.isNotEmpty(manageEntityObjects)) {
			return manageEntityObjects.stream().map(e -> e.getString("number")).collect(Collectors.toList());
		}
		return new ArrayList<>(0);

	}

	/**
	 * 某模型下、维度视图下的所有成员
	 */
	public Set<String> getEntityMemberNumberSet(Long modelId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {

		DynamicObjectCollection manageEntityObjects = this.getEntityMemberObjects(modelId, "number", entityViewNumber, isFilterManagePerm, numberLimitRange);
		if (CollectionUtils.isNotEmpty(manageEntityObjects)) {
			return manageEntityObjects.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		}
		return new HashSet<>(0);
	}

	public TreeNode buildEntityMemberTree(Long modelId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {
		QFBuilder orgBuilder = getOrgBuilder(modelId, entityViewNumber, isFilterManagePerm, numberLimitRange);
		String entityName = getEntityName(entityViewNumber);
		return this.buildOrgTreeByFilters(entityName, orgBuilder.toFilter());
	}

	/**
	 * 构建树成员
	 *
	 * @param entityName 实体
	 * @param qFilter    查询条件
	 * @return 结果
	 */
	public TreeNode buildOrgTreeByFilters(String entityName, QFilter qFilter) {

		// An empty node is returned both for a null filter and when no row becomes a root.
		TreeNode rootNode = new TreeNode();
		if (qFilter == null) {
			return rootNode;
		}
		//标准树
		Map<String, TreeNode> longNumberMap = new HashMap<>(16);
		// Rows come ordered by level, so a member's ancestors are already in longNumberMap when
		// the member is read.
		try (DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("buildOrgTreeByFilters", entityName,
				"id,name,number,longnumber,parent", qFilter.toArray(), "level,dseq,number")) {
			while (epmOrgDataSet.hasNext()) {
				Row next = epmOrgDataSet.next();

				Long orgId = next.getLong("id");
				String longNumber = next.getString("longnumber");


				TreeNode node = new TreeNode();
				node.setId(String.valueOf(orgId));
				node.setLongNumber(next.getString("number"));
				node.setText(next.getString("name"));
				// The map is keyed by the full long number, while the node's own longNumber field
				// holds only the short number.
				longNumberMap.put(longNumber, node);

				String parentLongNumber = "";
				// The parent key is the long number minus its last "!" segment, e.g. "Entity!A!B"
				// gives "Entity!A"; a value with no "!" gets "" and becomes a root.
				if (longNumber.lastIndexOf("!") != -1) {
					parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
				}

				// 特殊用户的parent成员可能不存在，可以越过父成员，用更上层的已有成员来作为父
				while (!longNumberMap.containsKey(parentLongNumber) && StringUtils.isNotEmpty(parentLongNumber)) {
					// Walks up one segment at a time to the nearest ancestor that was loaded.
					// Example: with "Entity!A" loaded but "Entity!A!B" filtered out,
					// "Entity!A!B!C" is attached under "Entity!A". If no ancestor is found, the
					// loop stops on a non-empty key that is not in the map, and the node is
					// attached nowhere.
					int i = parentLongNumber.lastIndexOf("!");
					if (i == -1) {
						break;
					}
					parentLongNumber = parentLongNumber.substring(0, i);
				}

				// 长编码为""的为根节点
				if (StringUtils.isEmpty(parentLongNumber)) {
					// If several rows have no parent segment, the last one read replaces the
					// earlier root.
					rootNode = node;
				} else if (longNumberMap.containsKey(parentLongNumber)) {
					TreeNode parentNode = longNumberMap.get(parentLongNumber);
					node.setParentid(parentNode.getId());
					parentNode.addChild(node);
				}

			}
		}

		return rootNode;
	}

	/**
	 * Builds the member filter for one of three cases. A null view selects all base-table members
	 * except those with offsetsource "2". "E001" also excludes analysis view members. Any other
	 * number selects rows of that Entity dimension view. Must be used with the table chosen by
	 * getEntityName for the same view number, because each case filters on that table's fields.
	 */
	public QFBuilder getOrgBuilder(Long modelId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {

		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);

		if (CollectionUtils.isNotEmpty(numberLimitRange)) {
			builder.add("number", "in", numberLimitRange);
		}

		boolean isBaseViewContainAnalyse = entityViewNumber == null;
		boolean isBaseView = "E001".equals(entityViewNumber);
		if (isBaseViewContainAnalyse) {
			// 不要内部公司成员

			builder.and("offsetsource", "!=", "2");

		} else if (isBaseView) {

			// 基础视图成员
			builder.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
			// 不要内部公司成员
			builder.and("offsetsource", "!=", "2");

		} else {
			// 维度视图成员
			builder.add("dimension.number", "=", "Entity");
			builder.add("view.number", "=", entityViewNumber);
		}

		if (isFilterManagePerm) {
			// A null permission set adds no restriction. Otherwise, members in the set pass, as
			// does the "Entity" root; outside the E001 view, rows with membersource "1" also pass.
			Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers("Entity", modelId, 0L, DimMembPermType.MANAGER, true);
			if (permMembNumbers != null) {
				QFilter qFilter = new QFilter("number", QCP.in, permMembNumbers);

				qFilter.or("number", QCP.equals, "Entity");
				if (!isBaseView) {
					qFilter.or("membersource", QCP.equals, "1");
				}
				builder.add(qFilter);
			}
		}
		return builder;
	}


	/**
	 * Null or "E001" reads the entity member tree table, and any other view reads eb_viewmember,
	 * matching the branches in getOrgBuilder.
	 */
	public String getEntityName(String entityViewNumber) {
		// 如果包含分析视图，那就查询主体维度总表，否则就查询某个主体维度视图
		// 某个主体视图，默认E001也有，但也查询主体维度表

		if (entityViewNumber == null || "E001".equals(entityViewNumber)) {
			return SysDimensionEnum.Entity.getMemberTreemodel();
		} else {
			return "eb_viewmember";
		}
	}



	/**
	 * 获取行政组织信息
	 *
	 * @param numbers 行政组织编码
	 * @return key为行政组织编码, value为行政组织信息
	 */
	public Map<String, SimpleObject> getAdminOrgInfoMap(Collection<String> numbers) {
		Map<String, SimpleObject> adminOrgInfoMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(numbers)) {
			return adminOrgInfoMap;
		}
		// Only admin orgs with status "C" that are enabled are returned. Callers match them to
		// entity members by number, so a member links to an org only when the two numbers are
		// equal.
		QFilter qFilter = new QFilter("status", QCP.equals, "C");
		qFilter.and("enable", QCP.equals, true);

		qFilter.and("number", QCP.in, numbers);

		DynamicObjectCollection query = QueryServiceHelper.query("bos_adminorg", "id,name,number", qFilter.toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject object : query) {
				adminOrgInfoMap.put(object.getString("number"), new SimpleObject(object.getLong("id"), object.getString("name"), object.getString("number")));
			}
		}
		return adminOrgInfoMap;
	}





	public Set<String> getViewNumberSet(Long modelId, String dimNumber, Set<String> numbers) {

		// EB模型的，直接返回“E001”
		if (ApplicationTypeEnum.EB.getIndex().equals(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType())){
			// For models of the EB report type, the view query is skipped and only "E001" is
			// returned, ignoring dimNumber and numbers.
			return Sets.newHashSet("E001");
		}

		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("dimension.number", QCP.equals, dimNumber);
		// Null numbers means every view of the dimension.
		if (numbers != null) {
			qFilter.and("number", QCP.in, numbers);
		}
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "number", qFilter.toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			return query.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
		}
		return new HashSet<>(0);
	}

	/**
	 * 批量保存前：归属组织分配
	 *
	 * @param modelId       Model
	 * @param toSaveMembers 要保存的成员
	 * @return 归属组织关系
	 */
	public Map<String, BailOrgRelation> allocateBailOrgRelation(Long modelId, List<DynamicObject> toSaveMembers) {
		// Empty input returns null rather than an empty map; passed on to saveBailOrgRelation,
		// this makes it return without deleting anything.
		if (CollectionUtils.isEmpty(toSaveMembers)) {
			return null;
		}

		// Collectors.toMap throws IllegalStateException if two members to save share a number.
		Map<String, Long> numberToIdMap = toSaveMembers.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));

		Map<String, SimpleObject> adminOrgInfoMap = this.getAdminOrgInfoMap(numberToIdMap.keySet());
		// All stored relations are loaded, not only those of the members being saved, because a
		// conflict can involve any entity of the model.
		Map<String, BailOrgRelation> modelBailOrgRelation = this.getModelBailOrgRelation(modelId, null);
		// 模型下所有的机构和视图，为了排除多主体对多机构的场景
		Map<String, Set<String>> orgRelEntities = this.getOrgRelEntities(modelBailOrgRelation, adminOrgInfoMap.keySet());
		for (Map.Entry<String, Long> entry : numberToIdMap.entrySet()) {
			String memNumber = entry.getKey();
			Long memId = entry.getValue();
			// 找不到行政组织直接跳过
			SimpleObject simpleObject = adminOrgInfoMap.get(memNumber);
			// 找到行政组织再判断多主体是否归属是否多个组织
			if (simpleObject == null
					|| checkMoreToMore(memNumber, orgRelEntities, modelBailOrgRelation)) {
				// A member is skipped if no enabled admin org has its number, or if any entity,
				// itself included, already links to that org. This keeps any stored relation of
				// the member unchanged.
				continue;
			}
			// Otherwise the member gets a new relation that replaces any earlier one. Example:
			// member "A01" with admin org "A01" (id 5), which no entity links to yet, gets orgs
			// [5] with default 5.
			BailOrgRelation bailOrgRelation = new BailOrgRelation();
			modelBailOrgRelation.put(memNumber, bailOrgRelation);
			bailOrgRelation.setEntityId(memId);
			bailOrgRelation.setEntityNumber(memNumber);
			bailOrgRelation.addBailOrg(simpleObject);
			bailOrgRelation.setDefaultBailId(simpleObject.getId());
		}
		return modelBailOrgRelation;
	}

	/**
	 * Returns true when at least one entity already linked to the org numbered memNumber has a
	 * non-empty org list; the member number is used directly as the org number.
	 */
	private boolean checkMoreToMore(String memNumber,
									Map<String, Set<String>> orgRelEntities,
									Map<String, BailOrgRelation> modelBailOrgRelation) {

		Set<String> entityNumbers = orgRelEntities.get(memNumber);
		if (entityNumbers != null) {
			for (String entityNumber : orgRelEntities.get(memNumber)) {
				if (modelBailOrgRelation.get(entityNumber) != null &&
						modelBailOrgRelation.get(entityNumber).getBailOrgSize() > 0) {

					return true;
				}
			}
		}
		return false;
	}


	/**
	 * 获取某个视图机构下的所有被使用过的主体
	 *
	 * @param modelBailOrgRelation 模型下的归属组织关系
	 * @param orgNumbers 组织编码过滤范围
	 * @return 参数：关联的所有的主体视图；orgNumbers为null，返回所有关系，否则返回参数里的组织编码
	 */
	public Map<String, Set<String>> getOrgRelEntities(Map<String, BailOrgRelation> modelBailOrgRelation, Set<String> orgNumbers) {
		// Inverts entity-to-org links into org number to entity numbers. Example: E1 linked to O1
		// and O2, and E2 linked to O1, give O1 → {E1, E2} and O2 → {E1}. Orgs outside a non-null
		// orgNumbers are left out.
		if (modelBailOrgRelation == null || modelBailOrgRelation.size() == 0) {
			return new HashMap<>(0);
		}

		Map<String, Set<String>> orgRelEntities = new HashMap<>(modelBailOrgRelation.size());
		for (Map.Entry<String, BailOrgRelation> entry : modelBailOrgRelation.entrySet()) {
			BailOrgRelation bailOrgRelation = entry.getValue();
			for (SimpleObject bailOrg : bailOrgRelation.getBailOrgs()) {
				if (orgNumbers != null && !orgNumbers.contains(bailOrg.getNumber())) {
					continue;
				}
				Set<String> entityNumbers = orgRelEntities.computeIfAbsent(bailOrg.getNumber(), e -> new HashSet<>(2));
				entityNumbers.add(bailOrgRelation.getEntityNumber());
			}
		}
		return orgRelEntities;
	}


	/**
	 * 获取模型下的基础视图的成员
	 *
	 * @param modelId       模型ID
	 * @param entityNumbers 主体维度的number；null查询所有
	 * @return 基础成员
	 */

	public Map<String, Long> getEntityBaseViewMemberId(Long modelId, Collection<String> entityNumbers) {
		// Reads only the entity member tree table, so view rows in eb_viewmember are not included;
		// a null collection reads all members of the model.
		Map<String, Long> memNumToIdMap = new HashMap<>(16);

		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		if (entityNumbers != null) {
			qFilter.and("number", QCP.in, entityNumbers);
		}
		DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number", qFilter.toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			// Collectors.toMap throws IllegalStateException if two rows share a number.
			return query.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
		}
		return memNumToIdMap;
	}


	/**
	 * 获取某个模型下某个维度的维度视图
	 * @param modelId 模型ID
	 * @param dimNumber 维度编码
	 * @return  number,name,usage
	 */
	public List<Object[]> getDimensionViews(Long modelId, String dimNumber) {
		// Returns every view of the dimension in the model, or an empty list when there is none.
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("dimension.number", QCP.equals, dimNumber);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "name,number,usage", qFilter.toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			List<Object[]> viewInfo = new ArrayList<>(query.size());
			for (DynamicObject object : query) {
				// The array order is number, name, usage, which differs from the select list
				// order; callers index by position.
				viewInfo.add(new Object[]{object.getString("number"), object.getString("name"), object.getString("usage")});
			}
			return viewInfo;
		}
		return new ArrayList<>(0);

	}



}
