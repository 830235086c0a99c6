/*
 * Writes a batch of data rows into a model's data store and always calls destory afterwards, even
 * when the write throws. Callers build an instance with get, may call setIncrement, then call
 * save. The parameters are checked with verify against compelKeys, and the method returns without
 * writing if the model, dimensions or rows are missing. Models with an EB model go through a shrek
 * save session, which is fed row by row and always closed. Other models have their rows turned
 * into BGCell objects and sent as one SaveRequest to OlapCommService.
 */
package kd.epm.eb.service.openapi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

import org.jetbrains.annotations.NotNull;

public class ShrekSaveImpl extends AbstractImpl {

	/**
	 * Every call makes a new instance, so the increment flag set on one call is never shared with
	 * another.
	 */
	public static ShrekSaveImpl get(@NotNull LogStats stats){
		return new ShrekSaveImpl(stats);
	}

	protected ShrekSaveImpl(@NotNull LogStats stats) {
		super(stats);
	}

	/**
	 * False by default, which makes a plain save. Both write paths read this flag.
	 */
	private boolean increment = false;

	/**
	 * Returns this so calls can be chained, for example
	 * get(stats).setIncrement(true).save(params).
	 */
	public ShrekSaveImpl setIncrement(boolean increment) {
		this.increment = increment;
		return this;
	}

	public boolean isIncrement() {
		return increment;
	}

	public void save(Map<String, Object> params){
		try {
			$save(params);
		}finally {
			destory();
		}
	}

	/**
	 * The keys passed to verify as required for this update call.
	 */
	private static final String[] compelKeys = new String[]{
			"modelNumber",
			"datasetNumber",
			"dimensions",
			"shrekSaveData"
	};
	private void $save(Map<String, Object> params) {
		ApiObject apiObject = verify(params, compelKeys, Type.UPDATE, true);
		// Any missing piece ends the call quietly with no write and no error. The finally block in
		// save still runs destory.
		if(apiObject.model == null
				|| apiObject.dimensions == null
				|| apiObject.saveData == null)
			return;
		getStats().addInfo("begin-save-shrek.");
		Long modelId = apiObject.model.getLong("id");
		if(apiObject.hasEbModel()){
			IShrekSave shrekSave = null;
			try {
				if(isIncrement()){
					getStats().addInfo("eb-isIncrementSave.");
					shrekSave = EbShrekOlapServiceHelper.saveDataByIncrement(Model.of(apiObject.model),
							apiObject.dimensions,
							ShrekIdCodeUtils.getDefaultIdCodes(getStats()));
				}else {
					getStats().addInfo("eb-save.");
					shrekSave = EbShrekOlapServiceHelper.saveData(Model.of(apiObject.model),
							apiObject.dimensions,
							ShrekIdCodeUtils.getDefaultIdCodes(getStats()));
				}
				// Each Object[] row goes to the open session in the order the rows appear in
				// saveData.
				for (Object[] data : apiObject.saveData) {
					shrekSave.addValues(data);
				}
			}finally {
				// The session stays null if the helper call threw. Closing here also covers the
				// case where addValues fails partway through.
				if(shrekSave != null){
					shrekSave.close();
				}
			}
		}else{
			DynamicObject dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
			Long datasetId = dataset.getLong("id");
			List<BGCell> cells = new ArrayList<>(apiObject.saveData.size());
			// Each row becomes one BGCell paired with the dimensions array viewed as a list, so
			// the cells list matches saveData one to one.
			apiObject.saveData.forEach(d -> cells.add(BGCells.of(d, Arrays.asList(apiObject.dimensions))));
			OlapWriteOption olapWriteOption = new OlapWriteOption();
			if(isIncrement()){
				olapWriteOption.setIncrement(true);
			}
			// Permission checking is turned off for this write, whether or not increment is set.
			olapWriteOption.setValidPerm(false);
			OlapCommService.getInstance().save(new SaveRequest(modelId,
					datasetId, cells), olapWriteOption);
		}
		getStats().add("end-save-shrek.");
	}

}
