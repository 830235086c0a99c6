/*
 * Chart item service that records which datasets, views and members chart items reference, adds
 * none members for dimensions a chart leaves out, clears chart values and builds member
 * coordinates for one chart config. After the shared result processing, gauge charts get an extra
 * split query through GaugeChartDataService. Map charts keep their fixed dimensions and a map
 * dimension on MapModel. Other charts keep fixed, series and view settings per ChartConfigModel,
 * plus a horizontal dimension on the chart itself. Saving to the box, reading from it and variable
 * processing do nothing here.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MapModel;
import kd.epm.eb.business.analysiscanvas.model.MapValue;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.chart.GaugeChartDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ChartItemService extends AbstractItemService {

	@Override
	protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
		// Only items of type chart whose model type is gauge are picked, so other charts in
		// itemList get no split query.
		List<CustomItem> gaugeItemList = itemList.stream()
				.filter(item -> "chart".equals(item.getType())
						&& "gauge".equals(ModelHelper.getModel(item, ChartModel.class).getType()))
				.collect(Collectors.toList());

		List<QueryDto> queryList = new ArrayList<>(16);
		GaugeChartDataService gaugeChartDataService = new GaugeChartDataService(canvasBox, null);
		// buildSplitQueryDim fills queryList, calc computes values on those dtos, and
		// processQuerySplitResult reads them back. All three steps must share the list in this
		// order.
		gaugeChartDataService.buildSplitQueryDim(gaugeItemList, queryList);
		AnalysisCanvasConstants.CalcType calcType;
		// The base box is queried with the BASE calculation and any other box with SAND. The
		// caller's optType and calcParam are passed through unchanged.
		if (ModelHelper.isBaseBox(canvasBox)) {
			calcType = AnalysisCanvasConstants.CalcType.BASE;
		} else {
			calcType = AnalysisCanvasConstants.CalcType.SAND;
		}
		QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, calcParam);
		gaugeChartDataService.processQuerySplitResult(gaugeItemList, queryList);
	}

	/**
	 * This method is empty, so the save step in processQueryResult stores nothing for charts.
	 */
	@Override
	public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {

	}

	@Override
	public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
							   Map<String, String> boxData, IFormView formView) {
	}

	@Override
	public void clearItemValue(List<CustomItem> itemList) {
		// Each chart's series values and drill member are set to null, and the model is then
		// written back to its item with updateModel.
		itemList.forEach(item -> {
			ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
			chartModel.setSerVals(null);
			chartModel.setDrillMem(null);
			ModelHelper.updateModel(item, chartModel);
		});
	}

	/**
	 * Appends one quote for each referenced dataset, view and member to quotes, each tagged with
	 * the canvas id and the AnalysisCanvas resource. Dimensions and members are looked up by
	 * number through ModelHelper, together with the item name.
	 */
	@Override
	public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
		itemList.forEach(item -> {
			ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
			Long modelId = IDUtils.toLong(chartModel.getModel());
			Long datasetId = IDUtils.toLong(chartModel.getDataset());
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			// Every chart first records its dataset, with zero dimension and member ids and the
			// DATASET member type.
			quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
					MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
			if ("map".equals(chartModel.getType())) {
				MapModel mapModel = chartModel.getMap();
				JSONObject dimensionViews = chartModel.getDimensionViews();
				mapModel.getDims().forEach(dim -> {
					// Only fixed dimensions are quoted here, and only their first member, the same
					// member setOtherDim uses.
					if (dim.getS()) {
						String dimNumber = dim.getDim();
						String memNumber = dim.getMems().get(0).getNum();
						long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
						Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
						Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
						quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
								MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
					}
				});
				String mapDim = mapModel.getMapDim();
				Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, mapDim);
				long viewId = ModelHelper.getViewId(mapDim, dimensionViews);
				// Map values without a member are dropped. For map charts, view ids come from the
				// chart-level dimension views rather than from a config.
				List<MemberModel> data = mapModel.getMapValues().stream().map(MapValue::getMember)
						.filter(Objects::nonNull).collect(Collectors.toList());
				for (MemberModel memberModel : data) {
					Member member = ModelHelper.getMember(item.getName(), modelCache, mapDim, viewId, memberModel.getNum());
					quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
							MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
				}
			} else {
				// A lambda cannot change a local int, so an AtomicInteger marks the first config.
				// The horizontal dimension belongs to the chart, so it is quoted once, using the
				// first config's dimension views.
				AtomicInteger counter = new AtomicInteger(0);
				chartModel.getChartConfig().forEach(config -> {
					JSONObject dimensionViews = config.getDimensionViews();
					Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
					// View quotes come from this config's dimension view map; a null or empty
					// result adds nothing.
					List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap,
							MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
					if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
						quotes.addAll(viewQuoteDao);
					}
					config.getDims().forEach(dim -> {
						if (dim.getS()) {
							String dimNumber = dim.getDim();
							String memNumber = dim.getMems().get(0).getNum();
							long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
							Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
							Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
							quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
									MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
						}
					});
					// Unlike fixed dimensions, every listed series member is quoted, not just the
					// first.
					if (StringUtils.isNotBlank(config.getSerDim())) {
						String serDim = config.getSerDim();
						Dimension serDimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, serDim);
						long viewId = ModelHelper.getViewId(serDim, dimensionViews);
						for (MemberModel memberModel : config.getSerMems()) {
							Member member = ModelHelper.getMember(item.getName(), modelCache, serDim, viewId, memberModel.getNum());
							quotes.add(new MemberQuoteDao(modelId, datasetId, serDimension.getId(), member.getId(),
									MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
						}
					}
					// getAndIncrement returns 0 only on the first config. With three configs, for
					// example, the horizontal members are added in the first pass and skipped in
					// the next two. The counter still rises when horDim is blank.
					if (counter.getAndIncrement() == 0 && StringUtils.isNotBlank(chartModel.getHorDim())) {
						String horDim = chartModel.getHorDim();
						Dimension horDimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, horDim);
						long viewId = ModelHelper.getViewId(horDim, dimensionViews);
						for (MemberModel memberModel : chartModel.getHorMems()) {
							Member member = ModelHelper.getMember(item.getName(), modelCache, horDim, viewId, memberModel.getNum());
							quotes.add(new MemberQuoteDao(modelId, datasetId, horDimension.getId(), member.getId(),
									MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
						}
					}
				});
			}
		});
	}

	/**
	 * For each chart bound to datasetId, every config, and the map model when there is one, gets a
	 * fixed dimension for each number in dimNumbers it lacks. That dimension's single member is
	 * the dimension's none member with ONLY scope. For example, dimNumbers [A, B] against a config
	 * already holding B adds only A. The dims lists must accept add, and updateModel stores the
	 * result on the item.
	 */
	@Override
	public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
		itemList.forEach(item -> {
			ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
			// Charts on other datasets are skipped; this return only ends the current item's
			// lambda.
			if (datasetId != IDUtils.toLong(chartModel.getDataset())) {
				return;
			}
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
			chartModel.getChartConfig().forEach(config -> {
				// If a dimension number appears twice, the later model is kept instead of making
				// toMap throw. The map is used only to test which dimensions already exist.
				Map<String, DimensionModel> modelDimMap1 = config.getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
				dimNumbers.forEach(dimNumber -> {
					if (!modelDimMap1.containsKey(dimNumber)) {
						DimensionModel dimensionModel = new DimensionModel();
						dimensionModel.setDim(dimNumber);
						dimensionModel.setS(Boolean.TRUE);
						MemberModel memberModel = new MemberModel();
						Dimension dimension = modelCache.getDimension(dimNumber);
						memberModel.setNum(dimension.getNoneNumber());
						memberModel.setScope(RangeEnum.ONLY.getIndex());
						dimensionModel.setMems(Collections.singletonList(memberModel));
						config.getDims().add(dimensionModel);
					}
				});
			});
			// Only charts with a map model get the same filling on the map's dimensions.
			if (chartModel.getMap() != null) {
				MapModel mapModel = chartModel.getMap();
				Map<String, DimensionModel> modelDimMap = mapModel.getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
				dimNumbers.forEach(dimNumber -> {
					if (!modelDimMap.containsKey(dimNumber)) {
						DimensionModel dimensionModel = new DimensionModel();
						dimensionModel.setDim(dimNumber);
						dimensionModel.setS(Boolean.TRUE);
						MemberModel memberModel = new MemberModel();
						Dimension dimension = modelCache.getDimension(dimNumber);
						memberModel.setNum(dimension.getNoneNumber());
						memberModel.setScope(RangeEnum.ONLY.getIndex());
						dimensionModel.setMems(Collections.singletonList(memberModel));
						mapModel.getDims().add(dimensionModel);
					}
				});
			}
			ModelHelper.updateModel(item, chartModel);
		});
	}

	@Override
	public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
							   Map<String, Object> calcChangeMembers, IFormView formView) {

	}

	/**
	 * Returns null, so chart items contribute no cover data.
	 */
	@Override
	public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
															  List<CustomItem> filterItemList, IFormView formView) {
		return null;
	}

	/**
	 * Builds the member coordinates and view map for the config chosen by reqParam's configIndex,
	 * using the first horizontal and first series members.
	 */
	@Override
	public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
								 JSONObject reqParam, IFormView formView) {
		ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
		Long modelId = IDUtils.toLong(chartModel.getModel());
		Long datasetId = IDUtils.toLong(chartModel.getDataset());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		List<Dimension> allDims = modelCache.getDimensionList(datasetId);
		List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
		// fastjson's getIntValue gives 0 when configIndex is absent, so the first config is used
		// then. The null check only covers a null entry in the list.
		ChartConfigModel config = chartModel.getChartConfig().get(reqParam.getIntValue("configIndex"));
		if (config == null) {
			return null;
		}
		JSONObject dimensionViews = config.getDimensionViews();
		Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);

		Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
		Map<String, String> memberInfo = new HashMap<>(20);
		// The horizontal and series dimensions take their first members. setOtherDim runs
		// afterwards, so a fixed or filtered entry for the same dimension overwrites them.
		if (StringUtils.isNotBlank(chartModel.getHorDim())) {
			memberInfo.put(chartModel.getHorDim(), chartModel.getHorMems().get(0).getNum());
		}
		if (StringUtils.isNotBlank(config.getSerDim())) {
			memberInfo.put(config.getSerDim(), config.getSerMems().get(0).getNum());
		}
		setOtherDim(config.getDims(), filterDim, memberInfo);

		// The remaining dimensions are passed to ModelHelper.fillMissMember together with the
		// dataset's dimension numbers in cache order.
		ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);

		DimInfoDto dto = new DimInfoDto();
		dto.setModelId(modelId);
		dto.setDatasetId(datasetId);
		dto.setMemberInfo(memberInfo);
		dto.setViewMap(viewMap);
		return dto;
	}

}
