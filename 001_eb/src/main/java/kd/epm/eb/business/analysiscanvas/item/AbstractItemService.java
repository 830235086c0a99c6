/*
 * Base item service that hands query building and result processing to the IDataService chosen for
 * the item type, canvas box and form view. A query round runs in a fixed order: buildQueryDim
 * fills a shared dto list, QueryService computes it, and processQueryResult reads the results back
 * into the items. processQueryResult then runs the afterProcessQueryResult hook and, for operation
 * types that ModelHelper marks for saving, saveDataIntoBox. queryBaseValue chains these steps for
 * one item against the base calculation.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

public abstract class AbstractItemService implements ItemService {

	@Override
	public void buildQueryDim(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList,
							  List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
							  JSONObject calcParam, IFormView formView) {
		IDataService dataService = IDataService.getInstance(itemType, canvasBox, formView);
		// When no data service exists for this item type, nothing is added to dtoList and the call
		// does nothing.
		if (dataService == null) {
			return;
		}
		dataService.buildQueryDim(itemList, filterItemList, dtoList, optType, calcParam);
	}

	@Override
	public void processQueryResult(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList,
								   List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
								   JSONObject calcParam, IFormView formView) {
		IDataService dataService = IDataService.getInstance(itemType, canvasBox, formView);
		if (dataService == null) {
			return;
		}
		dataService.processQueryResult(itemList, filterItemList, dtoList, optType, calcParam);
		// The hook runs after the data service has filled the items, so subclasses see query
		// values. Saving comes last, so it also stores what the hook changed.
		afterProcessQueryResult(canvasBox, itemList, optType, calcParam);
		if (ModelHelper.needSaveIntoBox(optType)) {
			saveDataIntoBox(canvasBox, itemList, formView);
		}
	}

	protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
										   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

	}

	void queryBaseValue(CustomItem item, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, IFormView formView) {
		AnalysisCanvasConstants.CalcType calcType = AnalysisCanvasConstants.CalcType.BASE;
		AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.CALC;
		// Results come back inside these dtos. The same list is filled, calculated and then read,
		// so the three calls must share it in this order.
		List<QueryDto> queryList = new ArrayList<>(16);
		buildQueryDim(canvasBox, item.getType(), Collections.singletonList(item), filterItemList, queryList, optType, null, formView);
		QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, null);
		processQueryResult(canvasBox, item.getType(), Collections.singletonList(item), filterItemList, queryList, optType, null, formView);
	}

	protected void setOtherDim(List<DimensionModel> dims, Map<String, String> filterDim,
							   Map<String, String> queryDim) {
		dims.forEach(dimModel -> {
			String memNumber;
			String dimNumber = dimModel.getDim();
			// A fixed dimension takes its first member's number, and any other dimension takes the
			// filter value. put overwrites any entry the caller already placed for that dimension.
			if (dimModel.getS()) {
				MemberModel member = dimModel.getMems().get(0);
				memNumber = member.getNum();
			} else {
				memNumber = filterDim.get(dimNumber);
			}
			queryDim.put(dimNumber, memNumber);
		});
	}

}
