/*
 * Turns the row and column keys of the current page, read from the request's rowColKey object,
 * into query conditions, view maps and metadata for a calculated table. For each key that passes a
 * length check, buildQueryByPage appends one view map, one dimension-to-members map and one
 * metadata array to three lists owned by the caller, so the three lists stay index-aligned.
 * getMemNumber splits a key into the member used for lookups and the member number sent back to
 * the front end, and handles a trailing function-column token on column keys. setFuncColDataType
 * marks rate function columns as proportions, and the command queued is UPDATE_CELL_VAL.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaDim;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

class CalcTableDataService extends BaseDataService {

	public CalcTableDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
		super(canvasBox, formView);
	}

	@Override
	protected void setCommand(TableModel tableModel, JSONObject calcParam) {
		tableModel.addCommand(TableCommandEnum.UPDATE_CELL_VAL, "");
	}

	/**
	 * Ignores the dimension lists, calc parameters and filter map it receives: rows are built only
	 * from the page's row keys in the request.
	 */
	protected void buildRowMetaAndQuery(CustomItem item, TableModel tableModel,
			List<List<DimensionModel>> rowDimList, List<Map<String, Long>> rowViewList,
			List<Map<String, Set<String>>> rowQueryDimList, JSONArray metaRowArr, JSONObject calcParam,
			Map<String, String> filterDim) {
		buildQueryByPage(item, tableModel, rowViewList, rowQueryDimList, metaRowArr, "row");
	}

	protected void buildColMetaAndQuery(CustomItem item, TableModel tableModel,
			List<List<DimensionModel>> colDimList, List<Map<String, Long>> colViewList,
			List<Map<String, Set<String>>> colQueryDimList, JSONArray metaColArr, JSONObject calcParam,
			Map<String, String> filterDim) {
		buildQueryByPage(item, tableModel, colViewList, colQueryDimList, metaColArr, "col");
	}

	private void buildQueryByPage(CustomItem item, TableModel tableModel, List<Map<String, Long>> viewList,
			List<Map<String, Set<String>>> queryDimList, JSONArray metaArr, String type ) {
		// Without request parameters there are no page keys, so the output lists are left
		// untouched.
		if (tableModel.getReqParam() == null) {
			return;
		}
		final long modelNum = IDUtils.toLong(tableModel.getModel());
		final long dataset = IDUtils.toLong(tableModel.getDataset());
		// 获取缓存
		final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelNum);

		JSONObject dimensionViews = tableModel.getDimensionViews();

		List<DimensionModel> tableOtherDims = tableModel.getDims();

		List<String> dimList;
		JSONArray pageKeyList = null;
		// The first row or column dimension group sets how many members every key must carry,
		// whatever group the key itself names.
		if ("row".equals(type)) {
			dimList = tableModel.getRowDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
			pageKeyList = tableModel.getReqParam().getJSONObject("rowColKey").getJSONArray("row");
		} else {
			dimList = tableModel.getColDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
			pageKeyList = tableModel.getReqParam().getJSONObject("rowColKey").getJSONArray("col");
		}
		pageKeyList.forEach(key -> {
			// Keys without "#" carry no members and add nothing to any list.
			if (!key.toString().contains("#")) {
				return;
			}
			String[] keyArr = key.toString().split("#");

			if (!checkKeyArrLength(keyArr, dimList, type)) {
				return;
			}
			// Row keys carry the group number before "_" in their first token, column keys as the
			// whole first token; either way it counts from 1, hence groupIndex - 1 below.
			int groupIndex = 0;
			if ("row".equals(type)) {
				groupIndex = Integer.parseInt(keyArr[0].split("_")[0]);
			} else {
				groupIndex = Integer.parseInt(keyArr[0]);
			}

			// A fresh view map and query map are appended before the dimension loop, so the lists
			// stay aligned with metaArr even if every dimension is skipped.
			Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
			viewList.add(viewMap);
			Map<String, Set<String>> queryDim = new HashMap<>(20);
			queryDimList.add(queryDim);

			JSONArray metaDimArr = new JSONArray();
			for (int i = 0; i < dimList.size(); i++) {
				String dimNumber = dimList.get(i);
				Pair<String, String> pair  = getMemNumber(dimNumber, keyArr, i, type, dimList.size());
				// Null comes only for the period dimension when its trailing token does not split
				// into three "@" parts; that dimension then gets no condition, view or metadata.
				if (pair == null) {
					continue;
				}
				String memNumber = pair.getLeft(); // 查询所需的成员编码

				String metaMemNumber = pair.getRight(); // 返回给前端的成员编码
				// The query set holds the front-end number, which for a period function column is
				// the whole function-column number, while the member and data-type lookups use the
				// left value.
				queryDim.put(dimNumber, Sets.newHashSet(metaMemNumber));
				long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, groupIndex - 1);
				viewMap.put(dimNumber, viewId);

				// 元数据
				Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, dataset, dimNumber);
				TableMetaDim tableMetaDim = new TableMetaDim().number(dimNumber).name(dimension.getName());
				Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
				TableMetaMem tableMetaMem = new TableMetaMem().number(metaMemNumber).name(member.getName())
						.dataType(getDataType(dimNumber, memNumber, modelCache));
				// Runs after the data type from the cache is set, so a rate function column ends
				// up as a proportion.
				setFuncColDataType(metaMemNumber, tableMetaMem);
				tableMetaDim.addMem(tableMetaMem.getJsonObj());
				metaDimArr.add(tableMetaDim.getJsonObj());
			}
			metaArr.add(metaDimArr);
		});
	}

	/**
	 * Changes only numbers that contain "@", split into exactly three parts and name one of the
	 * four rate kinds; all others keep their data type.
	 */
	private void setFuncColDataType(String metaMemNumber, TableMetaMem tableMetaMem) {
		if (metaMemNumber.contains("@")) {
			Triple<String, String, FuncColEnum> funcColInfo = FuncColEnum.splitFuncColNumber(metaMemNumber);
			if (funcColInfo == null) {
				return;
			}
			FuncColEnum funcColEnum = funcColInfo.getRight();
			if (FuncColEnum.Y2Y_RATE == funcColEnum || FuncColEnum.M2M_RATE == funcColEnum
					|| FuncColEnum.Y2Y_ACTUAL_RATE == funcColEnum || FuncColEnum.M2M_ACTUAL_RATE == funcColEnum) {
				tableMetaMem.dataType(DataTypeEnum.PROPORTION.getOIndex());
			}
		}
	}

	private boolean checkKeyArrLength(String[] keyArr, List<String> dimList, String type) {
		if ("row".equals(type)) {
			// A row key for two dimensions, such as "1_x#A#B", must split into exactly 3 parts.
			return keyArr.length == dimList.size() + 1;
		} else {
			// A column key for two dimensions splits into at least 4 parts, such as "1#A#x#B"; a
			// fifth, trailing part is a function-column number.
			return keyArr.length >= dimList.size() * 2;
		}
	}

	/**
	 * 获取维度成员编码：左值为查询使用的成员编码，右值为返回给前端的成员编码
	 */
	private Pair<String, String> getMemNumber(String dimNumber, String[] keyArr, int index, String type, int dimSize) {
		if ("row".equals(type)) {
			// In row keys the member for dimension i sits at position i + 1, so "1_x#A#B" gives A
			// for dimension 0 and B for dimension 1.
			return Pair.of(keyArr[index + 1], keyArr[index + 1]);
		}
		// 期间维
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && keyArr.length > dimSize * 2) {
			String funcColNumber = keyArr[keyArr.length - 1];
			Triple<String, String, FuncColEnum> triple = FuncColEnum.splitFuncColNumber(funcColNumber);
			if (triple != null) {
				// 查询使用函数列编码中的偏移期间成员，返回前端使用函数列编码
				return Pair.of(triple.getMiddle(), funcColNumber);
			} else {
				return null;
			}
		} else {
			// Column keys hold members at odd positions: dimension 0 at 1, dimension 1 at 3.
			return Pair.of(keyArr[2 * index + 1], keyArr[2 * index + 1]);
		}
	}
}
