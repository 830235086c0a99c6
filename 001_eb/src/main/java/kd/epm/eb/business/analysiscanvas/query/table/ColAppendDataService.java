/*
 * Handles adding a function column from a clicked column cell. The parent first builds query
 * conditions and metadata for every column key on the page; the code here then narrows the three
 * index-aligned lists to the one entry whose members match the clicked cell's column key. A new
 * function-column member is made from the clicked period member and the period reached by stepping
 * back a number of periods set by the function type. It is added to that entry's period query set
 * and placed first among the period dimension's metadata members, and the COL_APPEND command is
 * queued with the calc parameters.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaDim;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 添加函数列
 */
class ColAppendDataService extends CalcTableDataService {
	
	public ColAppendDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
		super(canvasBox, formView);
	}

	@Override
	protected void setCommand(TableModel tableModel, JSONObject calcParam) {
		tableModel.addCommand(TableCommandEnum.COL_APPEND, calcParam);
	}

	@Override
	protected void buildColMetaAndQuery(CustomItem item, TableModel tableModel,
			List<List<DimensionModel>> colDimList, List<Map<String, Long>> colViewList,
			List<Map<String, Set<String>>> colQueryDimList, JSONArray metaColArr, JSONObject calcParam,
			Map<String, String> filterDim) {
		// Order matters: the narrowing step searches and trims the lists that the parent call
		// fills.
		super.buildColMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim);
		buildQueryByPageCol(item, tableModel, colViewList, colQueryDimList, metaColArr, calcParam);
	}

	/**
	 * 添加函数列，只保留点击单元格所在列的查询条件和元数据
	 */
	private void buildQueryByPageCol(CustomItem item, TableModel tableModel, List<Map<String, Long>> viewList,
			List<Map<String, Set<String>>> queryDimList, JSONArray metaArr, JSONObject calcParam) {
		final long modelNum = IDUtils.toLong(tableModel.getModel());
		// 获取缓存
		final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelNum);

		JSONObject cell = calcParam.getJSONObject("cell");

		String colKey = cell.getString("colKey");
		String colKeyArr[] = colKey.split("#");
		// 哪组
		int groupIndex = Integer.parseInt(colKeyArr[0]) - 1;
		// 成员key
		List<String> memKeyList = new ArrayList<>(colKeyArr.length);
		for (int i = 1; i < colKeyArr.length; i += 2) {
			memKeyList.add(colKeyArr[i]);
		}
		String memKey = String.join("#", memKeyList);

		List<List<DimensionModel>> colDimList = tableModel.getColDim();
		List<DimensionModel> dimModelList = colDimList.get(groupIndex);
		List<String> dimNumberList = dimModelList.stream().map(DimensionModel::getDim).collect(Collectors.toList());

		int dataIndex = 0;
		// Each query map is turned back into a member key by taking the first member of each
		// dimension's set in group order; the loop stops at the first entry equal to the clicked
		// key.
		for (; dataIndex < queryDimList.size(); dataIndex++) {
			Map<String, Set<String>> dimMemMap = queryDimList.get(dataIndex);
			List<String> queryMemKeyList = new ArrayList<>(colKeyArr.length);
			for (DimensionModel dimModel : dimModelList) {
				Set<String> memSet = dimMemMap.get(dimModel.getDim());
				queryMemKeyList.add(memSet.iterator().next());
			}
			if (memKey.equals(String.join("#", queryMemKeyList))) {
				break;
			}
		}
		// If no entry matches, dataIndex equals the list size and this get throws
		// IndexOutOfBoundsException.
		Map<String, Long> viewMap = viewList.get(dataIndex);
		Map<String, Set<String>> queryDim = queryDimList.get(dataIndex);
		JSONArray metaDimArr = metaArr.getJSONArray(dataIndex);

		String expandType = calcParam.getString("type");
		FuncColEnum funcColEnum = FuncColEnum.find(expandType);
		Pair<Integer, TableMetaMem> pair = getFunctionMetaMem(item, cell, dimNumberList, modelCache, viewMap,
				funcColEnum);
		int bpIndex = pair.getLeft();
		TableMetaMem tableMetaMem = pair.getRight();

		// 期间成员
		String funcColNumber = tableMetaMem.getNumber();
		Set<String> bpMemNumberSet = queryDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
		// The period set now holds the clicked member plus the function-column number, so the
		// query returns both the plain and the function column.
		bpMemNumberSet.add(funcColNumber);

		// The member is inserted into the converted TableMetaDim, so the JSON at bpIndex is
		// removed and replaced with that object's serialised form to keep the change.
		TableMetaDim tableMetaDim = metaDimArr.getObject(bpIndex, TableMetaDim.class);
		tableMetaDim.getMems().add(0, tableMetaMem.getJsonObj());
		metaDimArr.remove(bpIndex);// 先删除
		metaDimArr.add(bpIndex, tableMetaDim.getJsonObj());

		// Clearing and refilling the caller's lists leaves exactly one column entry, the clicked
		// one with its function column.
		viewList.clear();
		queryDimList.clear();
		metaArr.clear();
		viewList.add(viewMap);
		queryDimList.add(queryDim);
		metaArr.add(metaDimArr);
	}

	/**
	 * 联机分析函数列
	 * @return 期间维所在位置及函数列成员元数据
	 */
	private Pair<Integer, TableMetaMem> getFunctionMetaMem(CustomItem item, JSONObject cell, List<String> dimNumberList,
			IModelCacheHelper modelCache, Map<String, Long> viewMap, FuncColEnum funcColEnum) {
		// If no dimension is the period dimension, bpIndex ends equal to the list size, which the
		// check below rejects.
		int bpIndex = 0;
		for (; bpIndex < dimNumberList.size(); bpIndex++) {
			String dimNumber = dimNumberList.get(bpIndex);
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
				break;
			}
		}
		String colKey = cell.getString("colKey");
		String colKeyArr[] = colKey.split("#");
		// The key must hold exactly one member per dimension, so a key that already ends with a
		// function-column token is rejected as well.
		if (bpIndex >= dimNumberList.size() || colKeyArr.length != dimNumberList.size() * 2) {
			throw new AnalysisCanvasException(
					ResManager.loadKDString("未找到期间列或期间列位置已改变，请关闭重新打开画布。", "AnalysisService_25", "epm-eb-business"));
		}
		String memNumber = colKeyArr[2 * bpIndex + 1]; // 函数月份列的期间成员
		int offset = funcColEnum.getOffset();
		// For the year-over-year kinds the default step of 12 becomes 2 for members containing
		// "HF" and 4 for members containing "Q"; "HF" is tested first.
		if (FuncColEnum.Y2Y_RATE == funcColEnum || FuncColEnum.Y2Y == funcColEnum
				|| FuncColEnum.Y2Y_ACTUAL_RATE == funcColEnum || FuncColEnum.Y2Y_ACTUAL == funcColEnum) {
			if (memNumber.contains("HF")) {
				offset = 2;
			} else if (memNumber.contains("Q")) {
				offset = 4;
			}
		}
		// The negative offset steps back, for example 1 period for M2M, and a missing earlier
		// member ends the action with an exception.
		Member funcMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memNumber, -offset);
		if (funcMember == null) {
			throw new AnalysisCanvasException(
					ResManager.loadResFormat("系统中无 %1 上年同期/上期成员，请增加后再配置函数列。", "AnalysisService_26", "epm-eb-business", memNumber), 2);
		}
		// The last key token and the last group dimension name the column: with last member
		// "Sales" and M2M the name is "Sales(" plus the M2M label plus ")".
		String lastMemNumber = colKeyArr[colKeyArr.length - 1];
		String lastDimNumber = dimNumberList.get(dimNumberList.size() - 1);
		Long lastDimViewId = viewMap.get(lastDimNumber);
		Member lastMember = ModelHelper.getMember(item.getName(), modelCache, lastDimNumber, lastDimViewId,
				lastMemNumber);

		// With clicked member X and offset member Y, M2M gives "X@Y@M2M", the form that
		// FuncColEnum.splitFuncColNumber parses back.
		String funcColNumber = funcColEnum.getFuncColNumber(memNumber, funcMember.getNumber());
		TableMetaMem metaMem = new TableMetaMem().number(funcColNumber)
				.name(lastMember.getName() + "(" + funcColEnum.getLabel() + ")").isLeaf(cell.getBoolean("leaf"))
				.hasNext(cell.getBoolean("next")).rootScope(cell.getInteger("rs"));
		// Rate kinds are shown as proportions, matching what CalcTableDataService sets when the
		// column is queried again.
		if (FuncColEnum.Y2Y_RATE == funcColEnum || FuncColEnum.M2M_RATE == funcColEnum
				|| FuncColEnum.Y2Y_ACTUAL_RATE == funcColEnum || FuncColEnum.M2M_ACTUAL_RATE == funcColEnum) {
			//数据格式
			metaMem.dataType(DataTypeEnum.PROPORTION.getOIndex());
		}
		return Pair.of(bpIndex, metaMem);
	}

}
