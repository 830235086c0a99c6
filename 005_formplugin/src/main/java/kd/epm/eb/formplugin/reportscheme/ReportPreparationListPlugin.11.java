package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for preparing reports under a scheme. It builds the entity and template trees and
 * returns the paged ids of report-process rows the user can see.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,IReportBySchemePlugin,
		EbMembPerm, IRptMutexSupport, FilterContainerInitListener,EntryGridBindDataListener, MainPage,ApproveBillEditSupport {
	private Map<Long, Set<Long>> entityIdQuoteInTemplate;
	private TemplateUserQueryResult userTemplatePermDetails = null;

	private IModelCacheHelper modelCacheHelper = null;

	private Map<Long, Integer> orgSeqOfDeep = null;

	public void initTreeData() {
		// If the scheme has no assignment, nothing is built and the id sets held in the local
		// store are left as they were.
		Boolean aBoolean = checkSchemeAssign();
		if (!aBoolean) {
			return;
		}
		ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
		Long modelId = getModelId();
		Long schemeId = getSchemeId();
		Long dataSetId = getSchemeBizRange();
		Long entityViewId = getSchemeOrgViewId();
		// When the list comes from an approve bill or the relation graph, the trees hold only the
		// entities and templates found in that bill's report processes. Each id must also lie in
		// the scheme's permission sets. Template permission details are not loaded on this path.
		if (isApproveBill() || isFromRelationGraph()) {
			Set<Long> templatePermInScheme = getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
			Set<Long> entityPermInScheme = getTemplateEntityPermHelper().getEntityPermInScheme(schemeId,getModelCacheHelper(),entityViewId);
			List<ReportProcess> reportProcessFromApprove = this.getReportProcessFromApprove(null);
			Set<Long> entityIdFromApprove = new HashSet<>(16);
			Set<Long> templateIdFromApprove = new HashSet<>(16);
			for (ReportProcess reportProcess : reportProcessFromApprove) {
				if(templatePermInScheme.contains(reportProcess.getTemplateId())){
					templateIdFromApprove.add(reportProcess.getTemplateId());
				}
				if(entityPermInScheme.contains(reportProcess.getEntityId())){
					entityIdFromApprove.add(reportProcess.getEntityId());
				}
			}
			getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
			getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
			return;
		}
		Set<Long> entityIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId,entityViewId);
		// Filled by getTemplateTreeIdSet and later reused by the paging code, so it is created
		// once and kept.
		if(entityIdQuoteInTemplate == null){
			entityIdQuoteInTemplate  = new HashMap<>(16);
		}
		Set<Long> templateIdSet = reportPreparationListHelper
				.getTemplateTreeIdSet(modelId, schemeId, this.getCurrentSchemeAssignId(), entityViewId, entityIdSet,entityIdQuoteInTemplate);

		userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIdSet,
				entityIdSet);
		getReportPreparationListLocal().setEntityIdSet(entityIdSet);
		getReportPreparationListLocal().setTemplateIdSet(templateIdSet);
	}

	/**
	 * Counts the tree entities that fall in the whole range of the entity selected on the left.
	 * For example, a range of 12 ids with 9 of them in the tree gives 9.
	 */
	private Integer getCurrentEntityCount() {
		long leftCurrentEntityId = getLeftCurrentEntityId();
		Set<Long> currentEntityAllRange = getReportPreparationListHelper().parseEntityRangeIdSet(getModelCacheHelper(),getSchemeOrgViewId(), leftCurrentEntityId, RangeEnum.ALL.getIndex());
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		int  count = 0;
		for(Long  aLong : currentEntityAllRange){
			if(entityIdSet.contains(aLong)){
				count += 1;
			}
		}
		return count;
	}

	private void buildLeftTree(){
		if (StringUtils.equals("orgtab",  getCurrentTab())) {
			buildOrgTree();
		} else {
			buildTemplateTree();
		}
	}

	public ReportPreparationListPlugin() {
	}

	private IFormView formView;
	private IDataModel dataModel;
	private IPageCache pageCache;

	/**
	 * Built this way, the given view, model and page cache replace the framework ones. The
	 * overrides below fall back to the framework only when these are null.
	 */
	public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel,IPageCache pageCache) {
		this.formView = formView;
		this.dataModel = dataModel;
		this.pageCache=pageCache;
	}

	@Override
	public IPageCache getPageCache() {
		if(pageCache != null){
			return pageCache;
		}
		return super.getPageCache();
	}

	@Override
	protected IDataModel getModel() {
		if(dataModel != null){
			return dataModel;
		}
		return super.getModel();
	}

	@Override
	public IFormView getView() {
		if(formView != null){
			return formView;
		}
		return super.getView();
	}

	public List<ReportProcess> getCurrentEntityAllReportProcessList(){
		Set<Long> templateIds = getReportPreparationListLocal().getTemplateIdSet();
		return getReportPreparationListHelper().getCurrentEntityAllReportProcess(getModelId(),getPeriodId(), getDataTypeId(), getVersionId(),getModelCacheHelper(),getSchemeOrgViewId(),getSchemeId(),getCurrentSchemeAssignId(),getLeftCurrentEntityId(),templateIds);
	}
	/**
	 * 加载任务单数据id
	 */
	public List<Long> initReportProcessList(int startPage, int pageSize) {
		List<Long> reportProcessIdByPage = new ArrayList<>(16);
		QFilter qFilter = filterReportProcessListByFilter();
		Long modelId = getModelId();
		Set<Long> quoteTemplateIdSetInPageDim =getReportPreparationListHelper().getQuoteTemplateIdSetInPageDim(getModelCacheHelper(),modelId);
		Map<Long, Set<Object>> templateEntityRangeMap =  getTemplateEntityPermHelper().getTemplateEntityRangeMap(this.getSchemeId());
		if(templateEntityRangeMap==null) {
			return reportProcessIdByPage;
		}
		Long periodId = getPeriodId();
		Long dataTypeId = getDataTypeId();
		Long versionId = getVersionId();
		if (IDUtils.isEmptyLong(modelId)) {
			return reportProcessIdByPage;
		}
		if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
			return reportProcessIdByPage;
		}
		//过滤树的范畴内
		Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		if(CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
			return reportProcessIdByPage;
		}
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		if(modelCacheHelper == null){
			return reportProcessIdByPage;
		}
		String currentTab = getCurrentTab();
		Set<Long> filterTemplateIds = new HashSet<>(16);
		Set<Long> filterEntityIds = getReportPreparationListLocalSmall().getCurrentLeftEntityIds();
		// On the org tab, the left-selected entity ids are cached once in the small local store.
		// Templates are the whole tree set, cut down to the ids in the page cache entry
		// "templateEntityIds" when that entry exists.
		if("orgtab".equals(currentTab)){
			if(CollectionUtils.isEmpty(filterEntityIds)){
				Boolean orgAllChildChkValue = getOrgAllChildChkValue();
				filterEntityIds = new HashSet<>(getLeftTreeNodeIds(orgAllChildChkValue));
				getReportPreparationListLocalSmall().setCurrentLeftEntityIds(filterEntityIds);
			}
			if(CollectionUtils.isEmpty(filterEntityIds)){
				return reportProcessIdByPage;
			}
			filterTemplateIds.addAll(templateIdSet);
			String templateEntityIdStr = getPageCache().get("templateEntityIds");
			if(StringUtils.isNotEmpty(templateEntityIdStr)){
				Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
				filterTemplateIds = filterTemplateIds.stream().filter(ids::contains)
						.collect(Collectors.toSet());
			}
		}else{
			// On the template tab, only the selected template nodes are used. Every tree entity is
			// added to the entity filter.
			filterTemplateIds = new HashSet<>(getLeftTreeNodeIds(Boolean.FALSE));
			if(CollectionUtils.isEmpty(filterTemplateIds)){
				return reportProcessIdByPage;
			}
			if(CollectionUtils.isEmpty(filterEntityIds)){
				filterEntityIds = new HashSet<>(16);
			}
			filterEntityIds.addAll(entityIdSet);
		}
		if(isApproveBill() || isFromRelationGraph()){
			int totalRowCount = 0;
			// A LinkedHashMap keeps the rows grouped by entity in the order the bill returns them.
			// Here the total is the number of matching rows.
			Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);
			List<ReportProcess> reportProcessFromApprove = this.getReportProcessFromApprove(qFilter);
			for(ReportProcess reportProcess : reportProcessFromApprove){
				Long entityId = reportProcess.getEntityId();
				Long templateId = reportProcess.getTemplateId();
				Long reportProcessId = reportProcess.getId();
				if(filterEntityIds.contains(reportProcess.getEntityId())
						&& filterTemplateIds.contains(templateId)){
					List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> {
						return new ArrayList<>(16);
					});
					Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
					stringLongMap.put("id", reportProcessId);
					stringLongMap.put("template", templateId);
					entityMapList.add(stringLongMap);
					totalRowCount ++;
				}
			}
			getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);
			if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
				entityIdQuoteInTemplate = getReportPreparationListHelper()
						.entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, this.getSchemeId(),
								this.getCurrentSchemeAssignId(), getSchemeOrgViewId(), modelId);
			}
			return getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds,
					entityRowMap, templateEntityRangeMap, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate);
		}else{
			return getReportProcessIdListByPage(modelId,periodId,versionId,dataTypeId,startPage,pageSize,filterEntityIds,filterTemplateIds,qFilter,templateEntityRangeMap,quoteTemplateIdSetInPageDim);
		}
	}
	/**
	 * Each returned array is {id, entity, template}, ordered by template number. A set of one id
	 * becomes an equality test and larger sets become an "in" test. An empty set adds no condition
	 * on that field.
	 */
	private  List<Long[]>  queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId,
	 Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter){

		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("period", "=", periodId);
		filter.and("version", "=", versionId);
		filter.and("datatype", "=", dataTypeId);
		if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
			if (filterTemplateIds.size() == 1) {
				List<Long> temp = new ArrayList<>(filterTemplateIds);
				filter.and("template", "=", temp.get(0));
			} else {
				filter.and("template", "in", filterTemplateIds);
			}
		}
		if (CollectionUtils.isNotEmpty(filterEntityIds)) {
			if (filterEntityIds.size() == 1) {
				List<Long> temp = new ArrayList<>(filterEntityIds);
				filter.and("entity", "=", temp.get(0));
			} else {
				filter.and("entity", "in", filterEntityIds);
			}
		}
		if (qFilter != null) {
			filter.and(qFilter);
		}
		List<Long[]> ids = new LinkedList<>();
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryReportProcessList",
				"eb_reportprocess",
				"id, entity, template",
				filter.toArray(), "template.number asc")){
			if(dataSet != null){
				dataSet.forEach(row -> ids.add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
			}
		}
		return ids;
	}

	/**
	 * Fewer than 2100 ids stay in one part, and that single part may be empty. Larger lists are
	 * cut into parts of 2000 each. For example, 4500 ids give parts of 2000, 2000 and 500.
	 */
	private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
		int partItemCount = 0;
		List<List<Long>> partList = new ArrayList<>(16);
		List<Long> part = new ArrayList<>(16);
			partList.add(part);
		if(entitySortIds.size() < 2100){
			part.addAll(entitySortIds);
		}else{
			int partSize = 2000;

			for(Long filterEntityId : entitySortIds){
				if(partItemCount < partSize){
					part.add(filterEntityId);
				}else{
					partItemCount = 0;
					part = new ArrayList<>(16);
					part.add(filterEntityId);
					partList.add(part);
				}
				partItemCount++;
			}
		}
		return partList;
	}
	/**
	 * Pages through rows one id part at a time and stops as soon as pageSize ids are collected.
	 * Only rows the helper allows are added, and they are ordered by entity sequence on the org
	 * tab or by scheme template order otherwise.
	 */
	private List<Long>  queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId, Long periodId, Long versionId,
												Long dataTypeId, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
												Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim,boolean isEntityTab) {
		List<Long> reportProcessIdByPage  =  new ArrayList<>(16);
		// The field is tried first, then the page cache, and only then the helper. The cache key
		// uses the hash of the template set, so equal sets share one entry.
		if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
			String entityIdQuoteInTemplateStr = this.getPageCache().get("filterTemplateIds"+filterTemplateIds.hashCode());
			if(StringUtils.isNotEmpty(entityIdQuoteInTemplateStr)){
				entityIdQuoteInTemplate = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityIdQuoteInTemplateStr);
			}else{
				entityIdQuoteInTemplate = getReportPreparationListHelper()
						.entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, this.getSchemeId(),
								this.getCurrentSchemeAssignId(), getSchemeOrgViewId(), modelId);
				this.getPageCache().put("filterTemplateIds"+filterTemplateIds.hashCode(),SerializationUtils.serializeToBase64(entityIdQuoteInTemplate));
			}

		}
		if (userTemplatePermDetails == null) {
			userTemplatePermDetails =  TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, filterTemplateIds,
			filterEntityIds);
		}
		List<List<Long>> partList ;
		if(isEntityTab){
			Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
			//此处对机构进行排序
			List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
				int seq = -1;
				Integer orgSeq1 = orgSeqOfDeep.get(o1);
				Integer orgSeq2 = orgSeqOfDeep.get(o2);
				if(orgSeq1 == null || orgSeq2 == null){
					return seq;
				}
				seq = orgSeq1 - orgSeq2;
				return seq;
			}).collect(Collectors.toList());
			partList = divideCollectionToPart(entitySortIds);
		}else{
			partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
		}
		//  缓存那些可以新建任务单
		Map<String, Boolean> canAddReportProcessMap = null;
		String canAddReportProcessMapStr = this.getPageCache().get("canAddReportProcessMap");
		if (StringUtils.isNotEmpty(canAddReportProcessMapStr)) {
			canAddReportProcessMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(canAddReportProcessMapStr, Map.class);
		} else {
			canAddReportProcessMap = new HashMap<>(16);
		}
		int  canAddReportProcessMapSize = canAddReportProcessMap.size();
		int  rowIndex = 0;
		// Number of rows before the page. For example, page 3 with 20 rows per page gives 40.
		int  startRowIndex = (startPage -1) * pageSize;

		Map<String, List<Member>> entityRangeCache  = new HashMap<>(16);
		List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(getCurrentSchemeAssignId(), filterTemplateIds);
		for(List<Long> longs : partList){
			if(reportProcessIdByPage.size() == pageSize){
				// 页面展示的数量相同则结束
				break;
			}
			Set<Long> entityIds = new HashSet<>(longs);
			List<Long[]> dynamicObjects = queryReportProcessList(modelId,periodId,versionId,dataTypeId,
					filterTemplateIds,entityIds,qFilter);
			// If every raw row of this part lies before the page start, the part is skipped
			// without any permission checks. Otherwise the counter is set back so the rows below
			// are counted one by one.
			rowIndex += dynamicObjects.size();
			if(rowIndex < startRowIndex){
				continue;
			}else{
				rowIndex -= dynamicObjects.size();
			}
			if(isEntityTab){
				Map<Long, List<Map<String,Long>>> entityListMap = new HashMap<>(16);
				for(Long[] ids : dynamicObjects){
					long id = ids[0];
					long entity = ids[1];
					long template = ids[2];
					List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t -> new ArrayList<>(16));
					Map<String,Long> map = new HashMap<>(16);
					map.put("id",id);
					map.put("template",template);
					maps.add(map);
				}
				// Walks the entities in sorted part order, so output follows entity sequence
				// rather than query order.
				for(Long entityId : longs){
					if(reportProcessIdByPage.size() == pageSize){
						break;
					}
					List<Map<String, Long>> maps = entityListMap.get(entityId);
					if(CollectionUtils.isEmpty(maps)){
						continue;
					}
					for(Map<String,Long> map : maps){
						if(reportProcessIdByPage.size() == pageSize){
							break;
						}
						long id = map.get("id");
						long template = map.get("template");
						Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entityId, f -> {
							return getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, template, entityId, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, getModelCacheHelper(),
									getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails);
						});
						if (canAddReportProcess) {
							// Allowed rows before the page start only advance the counter.
							if(rowIndex < startRowIndex){
								rowIndex++;
								continue;
							}
							reportProcessIdByPage.add(id);
							rowIndex ++;
						}
					}
				}
			}else{
				Map<Long, List<Map<String,Long>>> templateListMap = new HashMap<>(16);
				for(Long[] ids : dynamicObjects){
					long id = ids[0];
					long entity = ids[1];
					long template = ids[2];
					List<Map<String, Long>> maps = templateListMap.computeIfAbsent(template, t -> new ArrayList<>(16));
					Map<String,Long> map = new HashMap<>(16);
					map.put("id",id);
					map.put("entity",entity);
					maps.add(map);
				}
				// Walks templates in the scheme's sort order, not the query's template-number
				// order.
				for(Long templateId : templateSortIds){
					if(reportProcessIdByPage.size() == pageSize){
						break;
					}
					List<Map<String, Long>> maps = templateListMap.get(templateId);
					if(CollectionUtils.isEmpty(maps)){
						continue;
					}
					for(Map<String,Long> map : maps){
						if(reportProcessIdByPage.size() == pageSize){
							break;
						}
						long id = map.get("id");
						long entityId = map.get("entity");
						Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(templateId + "_" + entityId, f -> {
							return getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap,templateId,entityId, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, getModelCacheHelper(),
									getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails);
						});
						if (canAddReportProcess) {
							if(rowIndex < startRowIndex){
								rowIndex++;
								continue;
							}
							reportProcessIdByPage.add(id);
							rowIndex ++;
						}
					}
				}
			}
		}
		// The cache is written back only when new pairs were evaluated.
		if(canAddReportProcessMapSize != canAddReportProcessMap.size()){
			this.getPageCache().put("canAddReportProcessMap", SerializationUtils.toJsonString(canAddReportProcessMap));
		}
		// The total is entities times templates, not the number of rows found. For example, 30
		// entities and 4 templates give 120.
		int totalRow = filterEntityIds.size() * filterTemplateIds.size();
		getReportPreparationListLocalSmall().setTotalRowCount(totalRow);
		return reportProcessIdByPage;
	}
}
