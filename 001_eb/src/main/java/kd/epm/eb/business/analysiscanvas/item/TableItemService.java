/*
 * Services canvas items backed by a TabModel, whose raw data ModelHelper.fillTableDatas turns into
 * table data. After a query, each successful item has its table data rebuilt. When reading from
 * the sandbox, a stored raw-data array is loaded and rebuilt the same way; if none is stored, the
 * base value is queried again. Saving to the box and variable processing do nothing here, and
 * cover data and dimension info return null.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析画布 表格服务类
 */
public class TableItemService extends AbstractItemService {

	@Override
	protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, AnalysisCanvasConstants.OptType optType,
                                           JSONObject calcParam) {
		itemList.forEach((item) -> {
			// An item whose query failed got no raw data (processQueryResult skipped it); it keeps its message.
			if (!item.isSuccess()) {
				return;
			}
			// Rebuilds datas from the raw data held in the model, then writes the result back to
			// the item.
			TabModel model = ModelHelper.getModel(item, TabModel.class);

			// 根据源始数据，生成表格数据
			ModelHelper.fillTableDatas(model);

			ModelHelper.updateModel(item, model);
		});
	}


	/**
	 * Does nothing: this service writes no table data into the box.
	 */
	@Override
	public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {

	}

	/**
	 * boxData is read as a JSON array of raw data for each item id.
	 */
	@Override
	public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox,
                               List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {

		itemList.forEach((item) -> {
			TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
			JSONArray datas = JSONObject.parseArray(boxData.get(item.getId()));

			if (datas == null) {
				// With no stored entry, the inherited queryBaseValue is used instead. This branch
				// does not write back the tabModel read above.
				this.queryBaseValue(item, canvasBox, filterItemList, formView);
			} else {
				// The stored raw data replaces the model's, is expanded into table data and is
				// then written back.
				tabModel.setRawDatas(datas);
				ModelHelper.fillTableDatas(tabModel);

				ModelHelper.updateModel(item, tabModel);
			}
		});

	}

	/**
	 * Clears only the generated datas and header; the raw data and configuration stay in the
	 * model.
	 */
	@Override
	public void clearItemValue(List<CustomItem> itemList) {
		itemList.forEach((item) -> {
			TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
			JSONArray datas = tabModel.getDatas();
			if (datas != null) {
				tabModel.setDatas(null);
			}
			JSONObject header = tabModel.getHeader();
			if (header != null) {
				tabModel.setHeader(null);
			}

			ModelHelper.updateModel(item, tabModel);
		});
	}

	/**
	 * Quotes the dataset, views and flagged filter dims the same way as the TableModel service.
	 * Each tab dimension then adds one quote per member, looked up in the view found from the
	 * dimension number alone.
	 */
	@Override
	public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {

		itemList.forEach((item) -> {

			TabModel tabModel = ModelHelper.getModel(item, TabModel.class);

			Long modelId = IDUtils.toLong(tabModel.getModel());
			Long datasetId = IDUtils.toLong(tabModel.getDataset());

			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

			// 引用模型和数据集
			quotes.add(new MemberQuoteDao(
					modelId,
					0L,
					0L,
					datasetId,
					MemberTypeEnum.DATASET,
					MemberQuoteResourceEnum.AnalysisCanvas,
					canvasId));

			JSONObject dimensionViews = tabModel.getDimensionViews();

			Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
			List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
			if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
				quotes.addAll(viewQuoteDao);
			}

			// 引用单个成员的维度
			List<DimensionModel> dims = tabModel.getDims();
			dims.forEach(dim -> {
				if (dim.getS()) {
					String dimNumber = dim.getDim();
					String memNumber = dim.getMems().get(0).getNum();
					long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);

					Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
					Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);

					quotes.add(new MemberQuoteDao(
							modelId,
							datasetId,
							dimension.getId(),
							member.getId(),
							MemberQuoteResourceEnum.AnalysisCanvas,
							canvasId));
				}
			});
			// 引用分页维度
			List<DimensionModel> tabs = tabModel.getTabs();
			tabs.forEach(dim->{
				String dimNumber = dim.getDim();
				Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
				long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
				for(MemberModel memberModel:dim.getMems()){
					Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
					quotes.add(new MemberQuoteDao(
							modelId,
							datasetId,
							dimension.getId(),
							member.getId(),
							MemberQuoteResourceEnum.AnalysisCanvas,
							canvasId));
				}
			});
		});
	}

	/**
	 * For items on the given dataset, each listed dimension missing from getDims is added with its
	 * none member and scope ONLY. Items on other datasets are neither changed nor written back.
	 */
	@Override
	public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {

		itemList.forEach(item -> {

			TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
			if (datasetId != IDUtils.toLong(tabModel.getDataset())) {
				return;
			}

			// The merge function keeps the later entry for a repeated dimension number, so toMap
			// does not throw. Only getDims is checked, not the tab dimensions.
			Map<String, DimensionModel> modelDimMap = tabModel.getDims().stream()
					.collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

			// 模型缓存
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(tabModel.getModel()));

			dimNumbers.forEach(dimNumber -> {
				if (modelDimMap.containsKey(dimNumber)) {
					return;
				}

				DimensionModel dimensionModel = new DimensionModel();
				dimensionModel.setDim(dimNumber);
				dimensionModel.setS(Boolean.TRUE);
				MemberModel memberModel = new MemberModel();
				Dimension dimension = modelCache.getDimension(dimNumber);
				memberModel.setNum(dimension.getNoneNumber());
				memberModel.setScope(RangeEnum.ONLY.getIndex());
				dimensionModel.setMems(Collections.singletonList(memberModel));

				tabModel.getDims().add(dimensionModel);
			});

			ModelHelper.updateModel(item, tabModel);
		});
	}

	/**
	 * No variable processing for this item type; calcChangeMembers is left untouched.
	 */
	@Override
	public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {

	}

	/**
	 * Returns null, not an empty map, so callers get null for this item type.
	 */
	@Override
	public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
		return null;
	}

	/**
	 * No dimension info is resolved for this item type; callers get null.
	 */
	@Override
	public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
		return null;
	}
}
