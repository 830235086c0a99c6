/*
 * Serves as the base for spreadsheet-style canvas items: it queries OLAP data for the visible part
 * of a report and writes user edits back into an analysis sandbox. calc reads the visible area
 * from the page cache and asks the subclass for AlgoCalcRequests. It runs each request through
 * OlapReportService inside a thread-bound analysis context, lets the subclass turn the returned
 * cells into row/column/value maps, and stores them compressed in the ReportModel.
 * processItemChangeMember gathers edited leaf numeric cells and replays stored change members. It
 * turns each edit into a delta against base data, saves the deltas under the canvas's sandbox
 * member and then runs the analysis rule chain. The form view's page cache holds the shared state:
 * the view area and the set of refreshed rows, both keyed by this item's suffix.
 */
package kd.epm.eb.business.analysiscanvas.query.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractReportService extends AbstractDataService {

	/**
	 * Cache for the report's model; the constructor builds it from the model id in the
	 * ReportModel, and most dimension and member lookups in this class go through it.
	 */
	protected final IModelCacheHelper modelCache;
	protected final Long modelId;
	/**
	 * Business model that the model cache maps the report's dataset to; it is passed with modelId
	 * and datasetId when query requests are built.
	 */
	protected final Long bizModelId;
	protected final Long datasetId;

	protected final ReportModel reportModel;
	protected final ITemplateModel templateModel;

	/**
	 * Appended to the refresh-rows page-cache key so each canvas item keeps its own set; for
	 * itemId "a1" the key becomes "refreshDataRows_a1".
	 */
	protected final String pageCacheKeySuffix;

	/**
	 * Set at the start of calc, before buildQueryRequest and processResult run, so subclasses can
	 * read the visible window during those calls.
	 */
	protected OlapQuerySync.ViewArea viewArea = null;
	protected IEbSpreadManager spreadManager = null;

	/**
	 * itemId is used only to build the page-cache suffix; all ids and the model cache come from
	 * the passed ReportModel.
	 */
	public AbstractReportService(String itemId, AnalysisCanvasBox canvasBox, ReportModel reportModel, ITemplateModel ssModel, IFormView formView) {
		this.formView = formView;
		this.canvasBox = canvasBox;

		this.reportModel = reportModel;
		this.templateModel = ssModel;

		this.modelId = IDUtils.toLong(reportModel.getModel());
		this.datasetId = IDUtils.toLong(reportModel.getDataset());

		this.modelCache = ModelCacheContext.getOrCreate(modelId);
		this.bizModelId = modelCache.getBusModelByDataSet(datasetId);

		this.pageCacheKeySuffix = "_" + itemId;
	}

	@Override
	public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
	}

	@Override
	public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
	}

	abstract void initSpreadManager();

	/**
	 * Runs one full refresh: query, convert, compress and store the result on reportModel, then
	 * record which rows were refreshed.
	 */
	public void calc(AnalysisCanvasBox canvasBox, AnalysisCanvasConstants.CalcType calcType, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
		// A VIRTUAL operation keeps rows recorded by earlier runs, so cacheRefreshRows adds to
		// them; any other operation starts from an empty set.
		if (optType != AnalysisCanvasConstants.OptType.VIRTUAL)
			removeRefreshRows(pageCacheKeySuffix);

		viewArea = initViewArea();

		String spreadData = "";
		AnalysisContext analysisContext = null;
		// The analysis context exists only for calc-type queries; otherwise it stays null and is
		// neither passed on nor set on OlapContext.
		if (ModelHelper.isCalcQuery(calcType)) {
			final AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
			analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(), canvasBox.getId(), canvasDataset.getSeq());
		}

		// 构建查询条件
		List<AlgoCalcRequest> algoCalcRequests = buildQueryRequest(analysisContext, optType, calcParam);

		// With no requests, spreadData stays "", yet the view rows are still marked refreshed and
		// the empty string is stored as the report data.
		if (CollectionUtils.isNotEmpty(algoCalcRequests)) {
			final List<BGCell> analysisBgCells = new ArrayList<>(256);
			try {
				if (analysisContext != null) {
					// The context is held per thread for the OLAP calls below; the finally block
					// clears it even when none was set, so it never leaks past this call.
					OlapContext.setAnalysisContext(analysisContext);
				}
				algoCalcRequests.forEach(request -> {
					if (request == null) return;
					// Each request is queried on its own with the ids of its own rules, and the
					// cells of all requests go into one list.
					Set<Long> ruleIds = request.getRules().stream().map(RuleDto::getId).collect(Collectors.toSet());
					QueryRequest queryRequest = QueryService.getInstance().buildQueryRequest(request);
					analysisBgCells.addAll(OlapReportService.getInstance().reportQuery(ruleIds, Collections.singletonList(queryRequest)));
				});

				// processResult gets the combined cells of all requests, so subclasses see one
				// result set for the whole report.
				List<Map<String, Object>> dataPackage = processResult(analysisBgCells, optType, calcParam);
				spreadData = compressData(dataPackage);
			} finally {
				OlapContext.clearAnalysisContext();
			}

		}

		cacheRefreshRows(pageCacheKeySuffix, viewArea);

		// Clearing the cached window means a later calc uses the default area unless the page
		// writes "viewArea" again.
		clearViewArea();

		reportModel.setData(spreadData);
	}

	/**
	 * 获取查询请求(子类实现)
	 *
	 * @param analysisContext 上下文
	 * @param optType         操作类型
	 */
	abstract List<AlgoCalcRequest> buildQueryRequest(AnalysisContext analysisContext, AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    protected AlgoCalcRequest buildCalcRequest(AnalysisContext analysisContext, AnalysisCanvasConstants.OptType optType,
											   Map<String, Set<String>> memberInfo, Map<String,
													   Long> viewMap, JSONObject calcParam){
        // Both inherited checks run on memberInfo and viewMap before QueryService turns them, with
        // this service's model, business model and dataset ids, into an AlgoCalcRequest.
        checkRelQueryDim(optType, viewMap, modelCache, datasetId,calcParam);
		checkQueryDim(memberInfo, viewMap, modelCache, datasetId);

        return QueryService.getInstance().
                buildAlgoCalcRequest(analysisContext, optType, modelId, bizModelId, datasetId, memberInfo, viewMap,calcParam);

    }

	/**
	 * 获取查询结果(子类实现)
	 *
	 * @param bgCells 计算结果
	 */
	abstract List<Map<String, Object>> processResult(List<BGCell> bgCells, AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

	/**
	 * Ids, cache and dimension order are read again from the passed reportModel, not from the
	 * fields. totalChangeMembers is shared across items and keyed by member-key string, so the
	 * first item that claims a cell wins and later items skip it.
	 */
	public void processItemChangeMember(AnalysisCanvasBox canvasBox, ReportModel reportModel, ITemplateModel templateModel, Map<String, Object> totalChangeMembers) {
		final Long modelId = IDUtils.toLong(reportModel.getModel());
		final Long datasetId = IDUtils.toLong(reportModel.getDataset());

		final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		final List<Dimension> allDims = modelCache.getDimensionList(datasetId);
		final List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

		final Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);

		// Null when the template has no data unit; then no value scaling happens below.
		final BigDecimal dataUnit = getDataUnit(templateModel);

		final Map<String, Set<String>> queryDim = new HashMap<>(20);
		final Map<MembersKey, Object> currChangeMap = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(reportModel.getChangeCells())) {
			reportModel.getChangeCells().forEach(map -> {
				// Cells whose value cannot be read as a number are dropped before any lookup.
				Object val = getChangeCellVal(map);
				if (val == null)
					return;

				final int row = Integer.parseInt(map.get("r").toString());
				final int col = Integer.parseInt(map.get("c").toString());

				// The subclass maps the sheet position to dimension members; an empty map means
				// the cell is not a data cell and is skipped.
				final Map<String, String> memberMap = getMemberMapByCell(row, col);
				if (MapUtils.isEmpty(memberMap))
					return;

				final MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
				// Already written by another item in this same run, so it is not claimed twice.
				if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys())))
					return;

				// 含有规则 忽略
				final boolean hasRule = RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, memberMap);
				if (hasRule)
					return;

				final String metricType = ModelHelper.getMetricType(memberMap, modelCache);
				if (!MetricDataTypeEnum.isNumber(metricType))
					return;

				// Every member must exist in its dimension's base view and be a leaf; a single
				// non-leaf or unknown member skips the whole cell, because the return exits the
				// per-cell lambda.
				for (Map.Entry<String, String> entry : memberMap.entrySet()) {
					final String dimNumber = entry.getKey();
					final String memNumber = entry.getValue();

					final Long viewId = baseViewMap.get(dimNumber);

					final Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
					if (realMember == null || !realMember.isLeaf())
						return;

				}

				// For currency metrics the displayed value is scaled back: with a data unit of
				// 10^4, a typed 1.5 becomes 15000.0.
				val = getRealValueWithDataUnit(dataUnit, metricType, val); // 借用报表的数据,需要恢复为原值

				memberMap.forEach((key, value) -> {
					// queryDim collects, per dimension, every member used by any change, so that
					// one base-data query covers all edited cells.
					final Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
					queryMemSet.add(value);
				});

				currChangeMap.put(membersKey, val);
			});
		}

		// Only the entries returned here are recorded in totalChangeMembers and merged into the
		// stored change members; changeMap is also the working map for the steps below.
		final Map<MembersKey, Object> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
		if (MapUtils.isNotEmpty(changeMap)) {
			changeMap.forEach((key, value) -> {
				totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
			});

			final List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, reportModel.getChangeMembers(), modelCache);
			reportModel.setChangeMembers(changeMembers);
		}

		if (CollectionUtils.isNotEmpty(reportModel.getChangeMembers())) {
			// Stored change members from earlier edits are replayed with their "_v" value unless
			// this run's edits or another item already cover the same key.
			reportModel.getChangeMembers().forEach(memberMap -> {
				final MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
				if (changeMap.containsKey(membersKey))
					return;

				// 通过其他途径已经添加
				if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys())))
					return;

				changeMap.put(membersKey, memberMap.get("_v"));

				for (Dimension dim : allDims) {
					final String dimNumber = dim.getNumber();
					Object memNumber = memberMap.get(dimNumber);
					// Dimensions the stored entry leaves out get their none member, so the
					// base-data query spans every dataset dimension.
					if (memNumber == null) {
						final Dimension dimension = modelCache.getDimension(dimNumber);
						memNumber = dimension.getNoneNumber();
					}

					final Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
					queryMemSet.add(memNumber.toString());
				}
			});
		}

		if (MapUtils.isEmpty(changeMap))
			return;

		final AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);

		// Reads base values for the members gathered in queryDim; the map key uses the same sorted
		// dimension order as changeMap, so keys can match.
		final List<BGCell> baseDataCells = queryLeafBaseData(modelId, datasetId, queryDim);      // 基础数据
		final Map<MembersKey, BGCell> baseDataMap = CellConvertUtils.convertToMap(baseDataCells, sortedDimList);
		// Each edit that has base data is saved as a delta: a typed 120 over a base of 100 saves
		// 20. A null base value saves the full typed value. remove() takes the key out, so only
		// edits without base data remain in changeMap.
		final List<BGCell> changeCells = baseDataMap.entrySet().stream().map(entry -> {
			final MembersKey key = entry.getKey();
			BGCell baseData = entry.getValue();
			if (baseData == null)
				return null;

			final Object changeVal = changeMap.remove(key);
			if (changeVal == null)
				return null;

			BigDecimal newData = new BigDecimal(changeVal.toString());
			if (baseData.getValue() != null) {
				BigDecimal baseVal = new BigDecimal(baseData.getValue().toString());
				newData = newData.subtract(baseVal);
			}

			//沙盘分析立方
			baseData.getMemberMap().put(SysDimensionEnum.Sandbox.getNumber(), SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq());

			BGCell newCell = new BGCell(baseData.getMemberMap());
			newCell.setValue(newData);
			return newCell;
		}).filter(Objects::nonNull).collect(Collectors.toList());

		// Edits with no base-data cell have nothing to subtract, so they are saved with their full
		// value.
		if (MapUtils.isNotEmpty(changeMap)) {
			final List<BGCell> remainChangeCells = changeMap.entrySet().stream().map(entry -> {
				final MembersKey key = entry.getKey();
				final Object changeVal = entry.getValue();
				if (changeVal == null)
					return null;

				final Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
				//沙盘分析立方
				memberMap.put(SysDimensionEnum.Sandbox.getNumber(), SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq());

				BGCell newCell = new BGCell(memberMap);
				newCell.setValue(new BigDecimal(changeVal.toString()));
				return newCell;
			}).filter(Objects::nonNull).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(remainChangeCells))
				changeCells.addAll(remainChangeCells);
		}

		if (CollectionUtils.isEmpty(changeCells))
			return;

		try {
			// The save and the rule chain both run under the canvas's analysis cube context, which
			// the finally block clears even if either one throws.
			OlapContext.setAnalysisContext(new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(), canvasBox.getId(), canvasDataset.getSeq()));

			// 沙盘维度固定到分析立方的序号
			String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq();
			// Fixing the sandbox dimension keeps the saved cells on this canvas's sandbox member.
			FixMember fixMember = new FixMember(SysDimensionEnum.Sandbox.getNumber(), sandboxMemNumber);
			SaveRequest request = new SaveRequest(modelId, datasetId, changeCells);
			request.setFixMemberList(Collections.singletonList(fixMember));

			SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
			List<BGCell> saveCells = saveBizTemplate.doService(request);

			Options options = new Options();
			options.setUseAnalysis(true);
			// Rules run only on the cells the save returned, with analysis mode switched on in the
			// options.
			RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);
		} finally {
			OlapContext.clearAnalysisContext();
		}
	}

	public abstract Map<String, String> getMemberMapByCell(int row, int col);

	public abstract Set<String> getRowDim(int row, int col);

	/**
	 * Turns the stored change members into cells that carry their "_v" value. It returns null, not
	 * an empty list, when there are none; entries without a value are dropped.
	 */
	public List<BGCell> getCoverData(ReportModel reportModel) {
		if (CollectionUtils.isEmpty(reportModel.getChangeMembers()))
			return null;

		Long modelId = IDUtils.toLong(reportModel.getModel());

		final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

		// The dimension order uses the datasetId field, while the model id comes from the passed
		// reportModel.
		final List<Dimension> allDims = modelCache.getDimensionList(datasetId);
		final List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

		return reportModel.getChangeMembers().stream().map(changeMap -> {
			final Object val = changeMap.get("_v");
			if (val == null)
				return null;

			final Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
			changeMap.forEach((k, v) -> {
				if ("_v".equals(k)) {
					return;
				}
				// Every member entry other than "_v" is copied as text, so its value must be
				// non-null.
				memberMap.put(k, v.toString());
			});

			fillMissMember(memberMap, sortedDimList, modelCache);

			BGCell data = new BGCell(memberMap);
			BigDecimal newData = new BigDecimal(val.toString());
			data.setValue(newData);
			return data;
		}).filter(Objects::nonNull).collect(Collectors.toList());

	}

	/**
	 * Reads the visible window from the page cache as JSON with topRow, bottomRow, leftCol and
	 * rightCol. Missing keys read as 0, and with no cached value the default area is rows 0 to 65
	 * and columns 0 to 50.
	 */
	protected OlapQuerySync.ViewArea initViewArea() {
		OlapQuerySync.ViewArea viewArea = null;
		if (formView != null) {
			String vmData = formView.getPageCache().get("viewArea");
			if (StringUtils.isNotEmpty(vmData)) {
				JSONObject data = JSON.parseObject(vmData);
				viewArea = new OlapQuerySync.ViewArea(data.getIntValue("topRow"),
						data.getIntValue("bottomRow"),
						data.getIntValue("leftCol"),
						data.getIntValue("rightCol"));
			}
		}

		if (viewArea == null) {
			viewArea = new OlapQuerySync.ViewArea(
					0,
					65,
					0,
					50);
		}
		return viewArea;
	}

	protected void clearViewArea() {
		if (formView != null) {
			formView.getPageCache().remove("viewArea");
		}
	}

	/**
	 * A null input gives null, not an empty set.
	 */
	protected Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
		if (origin != null) {
			Set<CellDimMember> target = new HashSet<>(origin.size());
			origin.forEach(i -> target.add(new CellDimMember(i)));
			return target;
		}

		return null;
	}

	/**
	 * Dataset dimensions are taken from the template's base info. Each one missing from the map
	 * gets a one-element set holding its none member, so every dataset dimension ends up with a
	 * value.
	 */
	protected void fillMissDimensionInCellDimMember(Map<String, Set<CellDimMember>> allDimMembers) {
		final List<Dimension> dimensionList = modelCache.getDimensionList(templateModel.getTemplateBaseInfo().getDatasetID());
		final Set<String> datasetDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		datasetDims.forEach(dimNumber -> {
			if (!allDimMembers.containsKey(dimNumber)) {
				final Dimension dimension = modelCache.getDimension(dimNumber);
				allDimMembers.put(dimNumber, toSetCellDimMember(Sets.newHashSet(dimension.getNoneNumber())));
			}
		});
	}

	/**
	 * Same filling as above for a plain dimension-to-member map: each missing dataset dimension
	 * maps to its none member number.
	 */
	protected void fillMissDimensionInMap(Map<String, String> allDimMap) {
		final List<Dimension> dimensionList = modelCache.getDimensionList(templateModel.getTemplateBaseInfo().getDatasetID());
		final Set<String> datasetDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		datasetDims.forEach(dimNumber -> {
			if (!allDimMap.containsKey(dimNumber)) {
				final Dimension dimension = modelCache.getDimension(dimNumber);
				allDimMap.put(dimNumber, dimension.getNoneNumber());
			}
		});
	}

	/**
	 * Returns a new empty set when there is no form view or nothing is cached, so callers can
	 * always add to the result.
	 */
	protected Set<Integer> getRefreshedRows(String pageCacheKeySuffix) {
		String serial = "";
		if (getFormView() != null) {
			serial = getFormView().getPageCache().get("refreshDataRows" + pageCacheKeySuffix);
		}
		Set<Integer> refreshRows;
		if (StringUtils.isNotEmpty(serial)) {
			refreshRows = (Set<Integer>) SerializationUtils.fromJsonString(serial, Set.class);
		} else
			refreshRows = new HashSet<>();
		return refreshRows;
	}

	protected void cacheRefreshRows(String pageCacheKeySuffix, OlapQuerySync.ViewArea viewArea) {
		if (getFormView() == null)
			return;
		final Set<Integer> refreshRows = getRefreshedRows(pageCacheKeySuffix);
		// Both ends are included: the default window 0 to 65 marks 66 rows.
		for (int i = viewArea.getStartrow(); i <= viewArea.getEndrow(); i++) {
			refreshRows.add(i);
		}
		getFormView().getPageCache().put("refreshDataRows" + pageCacheKeySuffix, SerializationUtils.toJsonString(refreshRows));
	}

	protected void removeRefreshRows(String pageCacheKeySuffix) {
		if (getFormView() != null) {
			getFormView().getPageCache().remove("refreshDataRows" + pageCacheKeySuffix);
		}
	}

	/**
	 * Keys ending in "_" plus either partition name are cut at their first underscore, so
	 * "Entity_p1" with rowPartition "p1" becomes "Entity". Keys without an underscore are kept
	 * only if the name is still free. A partition-specific view therefore overrides a plain one
	 * whatever the iteration order, and keys of other partitions are dropped.
	 */
	protected Map<String, Long> extractDimensionViewsByPartition(Map<String, Long> dimensionViews, String rowPartition, String colPartition) {
		if (dimensionViews != null) {
			Map<String, Long> dimViewsByPart = new HashMap<>(16);
			dimensionViews.forEach((k, v) -> {
				if (k.endsWith("_" + rowPartition) || k.endsWith("_" + colPartition)) {
					dimViewsByPart.put(k.substring(0, k.indexOf("_")), v);
				} else if (!k.contains("_") && !dimViewsByPart.containsKey(k)) {
					dimViewsByPart.put(k, v);
				}
			});

			return dimViewsByPart;
		}

		return new HashMap<>(16);
	}

	/**
	 * Turns the template's unit exponent into a divisor: "4" gives 10^4 = 10000, while an empty
	 * value or "0" gives null, meaning no scaling.
	 */
	protected BigDecimal getDataUnit(ITemplateModel templateModel) {
		final String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();

		BigDecimal unit = null;
		if (StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
			unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
		}

		return unit;
	}

	/**
	 * Only currency metrics are scaled, to two decimals with HALF_UP: 123456 with unit 10000
	 * becomes 12.35. Non-Long values must already be BigDecimal.
	 */
	protected Object getValueWithDataUnit(BigDecimal unit, String metricDataType, Object value) {
		if (value != null && unit != null && MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
			if (value instanceof Long) {
				value = BigDecimal.valueOf((Long) value).divide(unit, 2, RoundingMode.HALF_UP);
			} else {
				value = ((BigDecimal) value).divide(unit, 2, RoundingMode.HALF_UP);
			}
		}
		return value;
	}

	/**
	 * Inverse scaling for currency only: 12.35 times 10000 gives 123500.00. It is not an exact
	 * round trip, because the division above already rounded.
	 */
	protected Object getRealValueWithDataUnit(BigDecimal unit, String metricDataType, Object value) {
		if (value != null && unit != null && MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).multiply(unit);
			} else {
				value = new BigDecimal(value.toString()).multiply(unit);
			}
		}
		return value;
	}

	/**
	 * Builds the full member key of one cell. Page dimensions are filled first, then area page
	 * dimensions, related-query fixed members, row headers and column headers, and later sources
	 * overwrite earlier ones for the same dimension. The metric data type comes from the last
	 * metric found. A missing header member returns null.
	 */
	protected Pair<MembersKey, String> getCellMemberKeyAndMetric(List<String> sortedDimList,
																 List<String> rowDimList,
																 List<String> colDimList,
																 List<CellDimMember> rowDimMemberList,
																 List<CellDimMember> colDimMemberList,
																 MultiAreaManager multiAreaManager,
																 IEbSpreadManager spreadManager,
																 IModelCacheHelper modelCache,
																 AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

		// 单元格维度成员
		final Map<String, String> cellMemberMap = new HashMap<>(20);

		String metricDataType = null;
		// 页面维度成员填充
		for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
			String dimNumber = entry.getKey();
			String memNumber = entry.getValue().getNumber();

			if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
				metricDataType = modelCache.getMember(dimNumber, memNumber).getDatatype();
			}

			cellMemberMap.put(dimNumber, memNumber);
		}

		// 分区页面维度成员填充
		if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null) {
			for (Map.Entry<String, PageViewDimMember> entry : multiAreaManager.getAreaPageViewDims().entrySet()) {
				String dimNumber = entry.getKey();
				String memNumber = entry.getValue().getNumber();

				if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
					metricDataType = modelCache.getMember(dimNumber, memNumber).getDatatype();
				}

				cellMemberMap.put(dimNumber, memNumber);
			}
		}
		setRelQueryFixMember(optType, cellMemberMap, calcParam);
		// 行维度成员填充
		final Map<String, List<PropertyObj>> dimPropertys = multiAreaManager == null ? null : multiAreaManager.getDimPropertys();
		final Map<String, Integer> rowDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
		for (int i = 0; i < rowDimList.size(); i++) {
			final String dimNumber = rowDimList.get(i);

			// With an area manager, the header position of each dimension comes from the area's
			// header layout, not from its index in rowDimList.
			int realPos = rowDimPosMap == null ? i : rowDimPosMap.get(dimNumber);

			CellDimMember cellDimMember = rowDimMemberList.get(realPos);
			if (cellDimMember == null)
				return null;

			if (cellDimMember instanceof MetricCellDimMember) {
				metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
			}

			cellMemberMap.put(dimNumber, cellDimMember.getDimMemberNumber());

		}

		// 列维度成员填充
		final Map<String, Integer> colDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
		for (int i = 0; i < colDimList.size(); i++) {
			final String dimNumber = colDimList.get(i);

			// Same position lookup as for rows, using the column headers.
			int realPos = colDimPosMap == null ? i : colDimPosMap.get(dimNumber);

			CellDimMember cellDimMember = colDimMemberList.get(realPos);
			if (cellDimMember == null)
				return null;

			if (cellDimMember instanceof MetricCellDimMember) {
				metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
			}

			cellMemberMap.put(dimNumber, cellDimMember.getDimMemberNumber());
		}

		// The key follows sortedDimList order, so it can be compared with keys built elsewhere
		// from the same order.
		final MembersKey membersKey = transToMembersKey(cellMemberMap, sortedDimList, modelCache);

		return Pair.of(membersKey, metricDataType);
	}

	/**
	 * Adds one row/column/value entry, in the format the spread update expects, for a single cell.
	 */
	protected void packageCells(List<Map<String, Object>> parameters, ECell cell) {
		Map<String, Object> valMap = new HashMap<>(3);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
		parameters.add(valMap);
	}

	/**
	 * Serialises the entries to JSON, gzips them and Base64-encodes the result, prefixed with
	 * "base64". Any failure is rethrown as KDBizException with the original message.
	 */
	protected static String compressData(List<Map<String, Object>> parameters) {		//压缩spread 发送数据
		byte[] bb;
		try {
			String spreadData = JSON.toJSONString(parameters);
			System.out.println(" ---- spreadData: " + spreadData);
			bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadData));
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return "base64" + new String(bb);
	}

	/**
	 * Numbers pass through unchanged, while other types and empty strings give null. A string is
	 * parsed only when it matches the amount pattern: "US$1,234.50" becomes 1234.50, and "(1,234)"
	 * becomes -1234. Text that still fails BigDecimal parsing gives null.
	 */
	protected Object getChangeCellVal(Map<String, Object> map) {
		Object val = map.get("v");
		if (val instanceof Number || val instanceof String) {

			if (val instanceof String) {
				if (StringUtils.isEmpty(((String) val))) {
					val = null;
				} else if (isNotSupportExcelFormat(((String) val))) {

					String vdata = removeAmountSign((String) val);

					boolean isNegative = vdata.startsWith("(");
					String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
					if (isNegative) {
						validateData = "-" + validateData;
					}
					try {
						val = new BigDecimal(validateData);
					} catch (Throwable ex) {
						val = null;
					}
				} else {
					val = null;
				}
			}

		} else {
			val = null;
		}
		return val;
	}

	/**
	 * Returns true when, after currency signs and commas are removed, the trimmed text matches the
	 * amount pattern: optional parentheses, an optional minus, digits and an optional fraction.
	 */
	private boolean isNotSupportExcelFormat(String data) {
		data = removeAmountSign(data);
		final String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(.[0-9]{1,})?)\\)?$";
		return StringUtils.isNotEmpty(data) && Pattern.matches(AMOUNT_PATTERN, data.trim());
	}

	private String removeAmountSign(String data) {
		// Deletes every backslash, "$", comma, "U", "S", "£" and "¥" wherever they appear in the
		// text.
		return data.replaceAll("[\\\\$,US£¥]", "");
	}

	public IFormView getFormView() {
		return formView;
	}
}
