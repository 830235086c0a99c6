/*
 * Decides whether a dimension falls in a template's inner range, and loads template models and the
 * organizations each template is dispensed to. isInnerRange runs four handlers in order over one
 * shared RangeStatus; each handler returns at once when the flag is already set, so the first hit
 * decides. The template loaders group page and viewpoint member ids by member entity, query each
 * entity once, and put the results into ThreadCache under "dim-mem" and "dim-mem-viewpoint" while
 * the TemplateModel objects are built, then remove them. The dispense maps expand each
 * distribution record's organization range into org ids and cache the result per model number.
 */
package kd.epm.eb.ebBusiness.util;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.TemplateUsageEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.permission.cache.MembRangeItem;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.DistributionDetailsSpreadLogic;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;

public class TemplateRangeService {
	//内区判断：依次检查视角维度、页面维度、页面属性、行列区，任一命中即为内区
	public static boolean isInnerRange(String entity, TemplateModel template,Object cpId) {
		// A new RangeStatus per call, so no result carries over between calls. Because
		// handleInnerRowOrColRange also returns true for a dimension that appears in no viewpoint,
		// page or page-property entry, an entity that is absent from the whole template yields
		// true.
		RangeStatus status = new RangeStatus();
		handleViewPointRange(status,entity,template,cpId);
		handlePageDimRange(status,entity,template,cpId);
		handlePagePropRange(status,entity,template,cpId);
		handleInnerRowOrColRange(status,entity,template);
		
		return status.isInner;
	}
	
	/**
	 * Only the page dimension and page property checks run, so an entity that is not on the page
	 * yields false here, even though isInnerRange would report it as inner.
	 */
	public static boolean isInnerPageRange(String entity, TemplateModel template,Object cpId) {
		RangeStatus status = new RangeStatus();
		handlePageDimRange(status,entity,template,cpId);
		handlePagePropRange(status,entity,template,cpId);
		
		return status.isInner;
	}
	
	/**
	 * Collects member numbers for one entity, in this order: row and column members of every area,
	 * then a viewpoint member, then page members and page properties expanded by scope. The result
	 * is an empty set when the entity appears nowhere.
	 */
	public static Set<String> findMembsBySpecificDim(String entity, TemplateModel template) {
		Set<String> membs = new HashSet<>();
		for (AreaRangeEntry area : template.getAreaRangeEntries()) {
			for (RowDimensionEntry entry : area.getRowDimEntries()) {
				if(entry.getDimension().getMemberEntityNumber().equals(entity)) {
					entry.getMembers().forEach(m -> membs.add(m.getNumber()));
					// Only the first row entry for this entity in each area is used; the column
					// entries of the same area are still scanned.
					break;
				}
			}
			
			for (ColDimensionEntry entry : area.getColDimEntries()) {
				if(entry.getDimension().getMemberEntityNumber().equals(entity)) {
					entry.getMembers().forEach(m -> membs.add(m.getNumber()));
					break;
				}
			}
		}
		
		for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
			if(entry.getDimension().getMemberEntityNumber().equals(entity)) {
				membs.add(entry.getMember().getNumber());
				// A viewpoint match returns at once, so page dimension and page property members
				// are never added for this entity.
				return membs;
			}
		}
		
		for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
			if(entry.getDimension().getMemberEntityNumber().equals(entity)) {
				// Each page member becomes a MembRangeItem built with the range its scope value
				// selects, and every member that range covers adds its number. The boolean is
				// false here and true for page properties.
				entry.getMembers().forEach(m -> new MembRangeItem(entity, m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, template.getModelId()).matchItems(c -> membs.add(c.number)));
			}
		}
		
		for (PageDimPropEntry entry : template.getPagePropEntries()) {
			if(entry.getDimension().getMemberEntityNumber().equals(entity)) {
				entry.getAllMembProperties().forEach(p -> new MembRangeItem(entity, p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).matchItems(c -> membs.add(c.number)));
			}
		}
		
		return membs;
	}
	/**
	 * 维度在行列区中即为内区；不在行列区且也不在视角和页面维度中，同样为内区
	 */
	public static void handleInnerRowOrColRange(RangeStatus status,String entity, TemplateModel template) {
		// An earlier handler's match is kept; this method only ever sets the flag to true.
		if (status.isInner) return;
		
		status.isInner = template.getAreaRangeEntries().stream().anyMatch(e -> {
			boolean flag = true;
			// For MSN templates the column dimensions come from the extended column entries, where
			// p1 of each pair is the dimension. Other template types use the plain column entries.
			// The initial true of flag is overwritten in both branches.
			if (template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType()) {
				//多维交叉模板的列维度获取逻辑不同
				flag = e.getColDimEntriesExt().stream().anyMatch(ext -> ext.getDimMembers().toList().stream().anyMatch(dimMemberPair -> dimMemberPair.p1.getMemberEntityNumber().equals(entity)));
			} else {
				//简单模板逻辑
				flag = e.getColDimEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity));
			}
			// An area counts as inner when the entity is on any of its row entries or the column
			// result above is true.
			return e.getRowDimEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity)) || flag;
		});
		
		if (status.isInner) return;

		// Reached only when no area holds the entity; all three entry lists must lack it for the
		// dimension to be treated as inner.
		boolean isNotInPageOrViewDim = template.getViewPointDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity))
				&& template.getPageDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity))
				&& template.getPagePropEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity));
		
		//如果不在视角维度和页面维度里面，内区
		if (!status.isInner && isNotInPageOrViewDim) {
			status.isInner = true;
		}
	}
	
	/**
	 * Matches by exact id only, with no scope expansion. Because cpId.equals is used, cpId must be
	 * non-null and of the same boxed type as the member id; a Long never equals an Integer.
	 */
	public static void handleViewPointRange(RangeStatus status,String entity, TemplateModel template,Object cpId) {
		if (status.isInner) return;
		
		template.getViewPointDimensionEntries().forEach(e -> {
			if (e.getDimension().getMemberEntityNumber().equals(entity)) {
				if (cpId.equals(e.getMember().getId())) {
					status.isInner = true;
				}
			}
		});
	}
	
	/**
	 * anyMatch is used only to stop at the first hit; its return value is discarded, and the
	 * result travels in status. cpId matches when it lies in the range that the page member's
	 * scope selects.
	 */
	public static void handlePageDimRange(RangeStatus status,String entity, TemplateModel template,Object cpId) {
		if (status.isInner) return;
		
		template.getPageDimensionEntries().stream().anyMatch(e -> {
			if (e.getDimension().getMemberEntityNumber().equals(entity)) {
				e.getMembers().stream().anyMatch(m -> {
					boolean isMatched = new MembRangeItem(entity, m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, template.getModelId()).isMatched(cpId);
					if (isMatched) {
						status.isInner = true;
					}
					// Returning the flag ends both the inner and the outer anyMatch once a member
					// has matched.
					return status.isInner;
				});
			}
			return status.isInner;
		});	
	}
	
	/**
	 * Works like handlePageDimRange but over every member property of the page property entries;
	 * the true passed to MembRangeItem marks the item as a property range.
	 */
	public static void handlePagePropRange(RangeStatus status,String entity, TemplateModel template,Object cpId) {
		if (status.isInner) return;
		
		template.getPagePropEntries().stream().anyMatch(e -> {
			if (e.getDimension().getMemberEntityNumber().equals(entity)) {
				e.getAllMembProperties().stream().anyMatch(p -> {
					boolean isMatch = new MembRangeItem(entity, p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
					if (isMatch) {
						status.isInner = true;
					}
					return status.isInner;
				});
			}
			return status.isInner;
		});	
	}
	
	/**
	 * 根据模型id获取分配到的完整模板
	 * 
	 * @param modelId
	 *            模型id
	 * @param isExcludeNoFormulaTemplate
	 *            是否移除没有公式的模板（未使用）
	 * @param isOnlyWeaveTmpl
	 *            是否权重模板（未使用）
	 */
	public static List<TemplateModel> getDispTemplateModels(Object modelId, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl){
		List<TemplateModel> templates = new ArrayList<TemplateModel>();
		// 获取分配到的模板
		Set<Long> ids = getDispenseTemplateIds(modelId);
		// Full models are built for every distributed template; the two flag parameters play no
		// part in the query or the filter.
		List<TemplateModel> ss = getCompleteTemplateModels(ids);
		// Templates whose isSaveByDim is true are dropped.
		List<TemplateModel> resultList = ss.stream().filter(temp -> !temp.isSaveByDim()).collect(Collectors.toList());
		templates.addAll(resultList);
		return templates;
	}
	
	public static List<TemplateModel> getWholeTemplateModels(Collection<?> ids) {
		
		// p1 holds the models found in the cache and p2 the ids that were missing.
		Pair<List<TemplateModel>,Collection<Object>> pairs =  TemplateServiceHelper.getTemplateModelsFromCache(ids);
		List<TemplateModel> templateModels = pairs.p1;
		// Missing ids are loaded one by one and appended after the cached models, so the result
		// order need not follow the order of ids.
		pairs.p2.forEach(id->{
			templateModels.add(TemplateServiceHelper.getTemplateModelById(id));
		});
		
		return templateModels;
	}
	
	public static List<TemplateModel> getTemplateModels(Collection<?> ids, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl){
		List<TemplateModel> templates = new ArrayList<TemplateModel>();
		// Only templates that have at least one eb_intergration_entity row are kept. Ids without
		// such a row drop out before any cache lookup.
		if(isExcludeNoFormulaTemplate) {
			ids = getExistIntergrateFormulaTemplates(ids);
		}
		Pair<List<TemplateModel>,Collection<Object>> pairs =  TemplateServiceHelper.getTemplateModelsFromCache(ids);
		// From here on, ids holds only the cache misses, which are the ones loaded from the
		// database below.
		ids = pairs.p2;
		// Cached models are kept only when they are fin templates and, in weave-only mode, when
		// their usage equals the FORWEAVE value.
		pairs.p1.forEach((Consumer<TemplateModel>) e->{
			if(e.isFinTemplate()&& 
				(!isOnlyWeaveTmpl || (isOnlyWeaveTmpl && TemplateUsageEnum.FORWEAVE.getValue().equals(e.getUsage())))) {
				templates.add(e);
			}});
		if(!ids.isEmpty()) {
			QFBuilder fb = new QFBuilder();
			// The database side filters on isfintemplate = true and, in weave-only mode, on usage
			// "1". Rows are ordered by createtime and appended after the cached models.
			fb.add("isfintemplate", "=", true).add("id", "in", IDUtils.toLongs(ids.toArray()));
			if(isOnlyWeaveTmpl) {
				fb.add("usage", "=", "1");
			}
			DynamicObject[] dynas = BusinessDataServiceHelper.load("eb_templateentity_bg", TemplateModel.getSimpleModelSeleter(),fb.toArray(),"createtime");
			Map<String,Set<Long>> idMap = new HashMap<String,Set<Long>>();
			Map<String,Set<Long>> idViewPointMap = new HashMap<String,Set<Long>>();
			for(DynamicObject dyna : dynas) {
				DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
				for (DynamicObject entry : entries) {
					DynamicObject dim = entry.getDynamicObject("pagedimension");
					Long memId = entry.getLong("pagemembid");
					// Page member ids are grouped by the dimension's membermodel entity number, so
					// each member entity is queried only once.
					Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
					memIds.add(memId);
				}
				//视角成员
				DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
				for (DynamicObject entry : viePointEntries) {
					DynamicObject dim = entry.getDynamicObject("viewdimension");
					Long memId = entry.getLong("viewmembid");
					// Viewpoint entries without a dimension are skipped here, as in the
					// complete-model loader.
					if (dim == null) {
						// Skipping these entries keeps viewpoint entries that have no dimension
						// out of the member queries.
						continue;
					}
					Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
					memIds.add(memId);
				}
			}
			Map<String,DynamicObject> memMap = new HashMap<String,DynamicObject>();
			//视角成员
			Map<String,DynamicObject> viewPointMap = new HashMap<String,DynamicObject>();
			String selectFields = "id,name,number";
			for(Map.Entry<String,Set<Long>> entry:idMap.entrySet()) {
				// One query per member entity, and each member is stored under the key
				// "entity|id". For example, member 100 of entity E is stored under "E|100".
				DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(),selectFields,new QFilter[] {new QFilter("id","in",entry.getValue())});
				for(DynamicObject obj:memColl) {
					memMap.put(entry.getKey()+"|"+obj.getLong("id"), obj);
				}
			}
			//视角成员
			for(Map.Entry<String,Set<Long>> entry:idViewPointMap.entrySet()) {
				DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(),selectFields,new QFilter[] {new QFilter("id","in",entry.getValue())});
				for(DynamicObject obj:memColl) {
					viewPointMap.put(entry.getKey()+"|"+obj.getLong("id"), obj);
				}
			}
			// Both lookup maps are in ThreadCache only for the model-building loop below and are
			// removed right after it, so they do not outlive this call on the thread.
			ThreadCache.put("dim-mem", memMap);
			ThreadCache.put("dim-mem-viewpoint", viewPointMap);
			for(DynamicObject d : dynas) {
				TemplateModel t = new TemplateModel();
				t.loadDynaObj2SimpleModel(d);
				t.setUsage(d.getString("usage"));
				templates.add(t);
			}
			ThreadCache.remove("dim-mem");
			ThreadCache.remove("dim-mem-viewpoint");
		}
		return templates;
	}
	
	/**
	 * Returns the template value of each integration row whose template is in disps. A template
	 * that has several rows appears several times. The DataSet is closed by try-with-resources.
	 */
	private static List<Object> getExistIntergrateFormulaTemplates(Collection<?> disps){
		List<Object> ids = new ArrayList<Object>();
		try(DataSet ds = QueryServiceHelper.queryDataSet("getExistIntergrateFormulaTemplates", "eb_intergration_entity", "template", new QFBuilder().add("template", "in", disps).toArray(), null);) {
			Iterator<Row> iter =  ds.iterator();
			Row data = null;
			while(iter!=null && iter.hasNext()) {
				data = iter.next();
				ids.add(data.get("template"));
			}
		}
		return ids;
	}
	
	/**
	 * Template ids come from the model's distribution rows. The LinkedHashSet removes repeated
	 * templates and keeps the order in which the rows are returned.
	 */
	public static Set<Long> getDispenseTemplateIds(Object modelId){
		Set<Long> ids = new LinkedHashSet<>(16);
		for(DynamicObject e : BusinessDataServiceHelper.loadFromCache("eb_distributionentity","template.id",new QFilter[] {new QFilter("model","=",modelId)}).values()) {
			ids.add(e.getLong("template.id"));
		}
		
		return ids;
	}
	
	/**
	 * A mutable flag shared by the range handlers. It starts false and is only ever set to true,
	 * so one instance serves one check.
	 */
	public static class RangeStatus{
		private boolean isInner = false;

		public boolean isInner() {
			return isInner;
		}
	}

	/** 按模型查询模板分配的组织范围，key为模板id
	 */
	public static HashMultimap<Long, MembRangeItem> getTemplateDispenseMap(Long modelId) {
		// Each distribution record becomes one organization range item keyed by template id, and a
		// template can hold several ranges. Records without an entity are skipped; the scope comes
		// from memrangdecombo.
		HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
		DynamicObject[] coll = new DistributionDetailsSpreadLogic().queryDistributeCollectionByModelId(modelId);
		for (DynamicObject dis : coll) {
			DynamicObject dyna = dis.getDynamicObject("entity");
			if(dyna==null) continue;
			long org = dyna.getLong("id");
			dispenses.put(
					dis.getLong("template.id"),
					new MembRangeItem("epm_entitymembertree", org, dyna.getString("longnumber"),dyna.getString("number"),
							RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), false, modelId));
			
		}
		return dispenses;
	}

	@SuppressWarnings("unchecked")
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId) {
		// A null model returns an empty map without any query or cache access.
		if (modelId == null) return new HashMap<>();
		
		String modelNum = QueryServiceHelper
			.queryOne("epm_model", "number", new QFBuilder().add("id", "=", modelId).toArray())
			.getString("number");
		String cache = AppCacheServiceHelper.getTemplateDispenseCache(modelNum);
		if (StringUtils.isNotEmpty(cache)) {
			// A cache hit returns the stored map for the whole model unchanged.
			return (Map<Long, Set<Long>>) ObjectSerialUtil.deSerializedBytes(cache);
		}

		Map<Long, Set<Long>> map = new HashMap<>();
		HashMultimap<Long, MembRangeItem> dispenses = getTemplateDispenseMap(modelId);
		// Every range is expanded with matchItems, and the org ids of all ranges of the same
		// template are merged into one set.
		dispenses.entries().forEach(e -> {
			if (!map.containsKey(e.getKey())) {
				map.put(e.getKey(), new HashSet<>());
			}
			Set<Long> temp = map.get(e.getKey());
			e.getValue().matchItems(c -> temp.add((Long) c.id));
		});

		// The full map is stored under the model number, so later calls for the same model return
		// it from the cache.
		AppCacheServiceHelper.cacheTemplateDispenseCache(modelNum, ObjectSerialUtil.toByteSerialized(map));

		return map;
	}
	
	/**
	 * Returns each requested template's dispensed org ids. When dispenseOrgIds is empty the ids
	 * are copied; otherwise only the ids also in dispenseOrgIds are kept. Example: cache 7→{1,2,3}
	 * with dispenseOrgIds {2,9} gives 7→{2}. Templates found neither in the cache nor in the
	 * database are left out.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long,Set<Long>> getTemplate2OrgMapOfDispense(Long modelId,Set<Long> templateIds, Set<Long> dispenseOrgIds){
		Map<Long,Set<Long>> map = new HashMap<>();
		
		String modelNum = getModelNumber(modelId);
		// On a common-cache miss the JSON part cache is read. If that is empty, only the requested
		// templateIds are computed.
		Map<Long, Set<Long>> localCache = GlobalCacheServiceHelper.getOrLoadFromCommonCache("template_dis_cache_"+modelNum, ()->{
			String serial = AppCacheServiceHelper.getTemplateDispenseCacheByPart(modelNum);
			if(StringUtils.isNotEmpty(serial)) {
				return ObjectSerialUtil.parseObject(serial, new TypeReference<Map<Long, Set<Long>>>() {}, new Feature[0]);
			}
			return getTemplate2OrgMapOfDispense(modelId, templateIds);
		});
		
		
		 templateIds.forEach(id->{
			Set<Long> allOrgSet = localCache.get(id);
			if(allOrgSet!=null) map.put(id, dispenseOrgIds.isEmpty()?new HashSet<>(allOrgSet):dispenseOrgIds.stream().filter(p->allOrgSet.contains(p)).collect(Collectors.toSet()));
		});
		
		//缓存中没有的模板，重新查询
		templateIds.removeAll(localCache.keySet());
		if(!templateIds.isEmpty()) {
			Map<Long,Set<Long>> diffMap = getTemplate2OrgMapOfDispense(modelId, templateIds);
			templateIds.forEach(id->{
				if(diffMap.containsKey(id)) {
					Set<Long> allOrgSet = diffMap.get(id);
					map.put(id, dispenseOrgIds.isEmpty()?new HashSet<>(allOrgSet):dispenseOrgIds.stream().filter(p->allOrgSet.contains(p)).collect(Collectors.toSet()));
				}
			});
			
			//将查询到的结果加入缓存集合
			templateIds.forEach(e->localCache.compute(e , (k,v)->{
				return diffMap.containsKey(e)?diffMap.get(e):new HashSet<Long>(0);
			}));
			// The merged map is written both to the app cache as JSON and to the common global
			// cache, so both layers stay in step.
			AppCacheServiceHelper.cacheTemplateDispenseCacheByPart(modelNum,ObjectSerialUtil.toJson(localCache));
			GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, "template_dis_cache_"+modelNum, localCache);
		}
		
		return map;
	}
	
	private static String getModelNumber(Long modelId) {
		return MemberReader.findModelNumberById(modelId);
	}
	
	public static HashMultimap<Long, MembRangeItem> getTemplateDispenseMap(Long modelId,Set<Long> templateIds) {
		HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
		// Same as the model-wide overload but limited to templateIds. modelId must be non-null
		// because it is passed on as a string.
		DynamicObject[] coll = new DistributionDetailsSpreadLogic().queryDistributeCollectionByTemplate(templateIds,modelId.toString());
		for (DynamicObject dis : coll) {
			DynamicObject dyna = dis.getDynamicObject("entity");
			if(dyna==null) continue;
			long org = dyna.getLong("id");
			dispenses.put(
					dis.getLong("template.id"),
					new MembRangeItem("epm_entitymembertree", org, dyna.getString("longnumber"),dyna.getString("number"),
							RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), false, modelId));
			
		}
		return dispenses;
	}

	/**
	 * Computes without the app cache. Each range's expansion is converted to base members and
	 * memoized in ThreadCache under the range's key, so identical ranges on the same thread are
	 * expanded once. Templates without distribution rows are absent.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId,Set<Long> templateIds) {
		Map<Long, Set<Long>> map = new HashMap<>();
		HashMultimap<Long, MembRangeItem> dispenses = getTemplateDispenseMap(modelId, templateIds);
		dispenses.entries().forEach(e -> {
			if (!map.containsKey(e.getKey())) {
				map.put(e.getKey(), new HashSet<>());
			}
			Set<Long> temp = map.get(e.getKey());
			temp.addAll((Collection<Long>)ThreadCache.get(e.getValue().genKey(null), ()->{
				Set<Long> ids = new HashSet<>();
				e.getValue().matchItems(c -> ids.add((Long) c.id));
				return MemberReader.change2BaseMember(modelId, "epm_entitymembertree", ids);
			}));
		});

		return map;
	}
	
	/** 获取具体模型下所有模板id
	 */
	public static Set<Long> getAllTemplateIdByModel(Object modelId){
		Set<Long> ids = new LinkedHashSet<>(16);
		// Only templates of this model with isfintemplate = 1 are returned, in load order, without
		// duplicates.
		for(DynamicObject e : BusinessDataServiceHelper.loadFromCache("eb_templateentity_bg","id",new QFilter[] {new QFilter("model","=",modelId).and("isfintemplate", "=", 1)}).values()) {
			ids.add(e.getLong("id"));
		}
		return ids;
	}
	

	/**
	 * Loads the full template entities by id and builds full models with the same grouped member
	 * lookup as getTemplateModels. No fin-template, usage or formula filter applies here.
	 */
	@SuppressWarnings("unchecked")
	public static List<TemplateModel> getCompleteTemplateModels(Collection<?> ids){
		List<TemplateModel> templates = new ArrayList<>(10);
		DynamicObject[] dynas = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("eb_templateentity_bg"));
		Map<String,Set<Long>> idMap = new HashMap<String,Set<Long>>(10);
		//视角成员
		Map<String,Set<Long>> idViewPointMap = new HashMap<String,Set<Long>>(10);
		for(DynamicObject dyna : dynas) {
			DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
			for (DynamicObject entry : entries) {
				DynamicObject dim = entry.getDynamicObject("pagedimension");
				Long memId = entry.getLong("pagemembid");
				Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
				memIds.add(memId);
			}
			//视角成员
			DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
			for (DynamicObject entry : viePointEntries) {
				DynamicObject dim = entry.getDynamicObject("viewdimension");
				Long memId = entry.getLong("viewmembid");
				// Viewpoint entries without a dimension are skipped here.
				if (dim == null) {
					continue;
				}
				Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
				memIds.add(memId);
			}
		}
		Map<String,DynamicObject> memMap = new HashMap<String,DynamicObject>(10);
		//视角成员
		Map<String,DynamicObject> viewPointMap = new HashMap<String,DynamicObject>(10);
		String selectFields = "id,name,number";
		for(Map.Entry<String,Set<Long>> entry:idMap.entrySet()) {
			DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(),selectFields,new QFilter[] {new QFilter("id","in",entry.getValue())});
			for(DynamicObject obj:memColl) {
				memMap.put(entry.getKey()+"|"+obj.getLong("id"), obj);
			}
		}
		//视角成员
		for(Map.Entry<String,Set<Long>> entry:idViewPointMap.entrySet()) {
			DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(),selectFields,new QFilter[] {new QFilter("id","in",entry.getValue())});
			for(DynamicObject obj:memColl) {
				viewPointMap.put(entry.getKey()+"|"+obj.getLong("id"), obj);
			}
		}
		// The lookup maps are present only while loadDynaObj2Model runs for each template; they
		// are removed after the loop.
		ThreadCache.put("dim-mem", memMap);
		ThreadCache.put("dim-mem-viewpoint", viewPointMap);
		for(DynamicObject d : dynas) {
			TemplateModel t = new TemplateModel();
			t.loadDynaObj2Model(d);
			t.setUsage(d.getString("usage"));
			templates.add(t);
		}
		ThreadCache.remove("dim-mem");
		ThreadCache.remove("dim-mem-viewpoint");
		return templates;
	}
}
