/*
 * Rewrites analysis canvas records during a data-model import, and decides which canvases take
 * part in export and import. On import, the compressed item list held in the current line is
 * decompressed and parsed into CustomItem objects. Each item's model, dataset, dimension view and
 * template ids are then mapped to target ids through DataModelImportGetNewValue, and the list is
 * recompressed back into the same line. Name and number lines get a copy value from
 * AnalysisCanvasService, based on the values already in use. The export check compares each item's
 * model with the exported model, and the import checks compare the source and target model ids.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;

/**
 * 数据分析画布
 */
public class DMSpecialFieldExecAnalysisCanvas {

	/**
	 * The class has no other fields, so one shared instance serves every caller.
	 */
	private static final DMSpecialFieldExecAnalysisCanvas instance = new DMSpecialFieldExecAnalysisCanvas();

	public static DMSpecialFieldExecAnalysisCanvas getInstance() {
		return instance;
	}

	/**
	 * 导入：处理 item内的模型、成员等
	 * @param innerParam
	 * @param globalParams
	 */
	public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		Object value = currentLine.getValue();
		// A null or empty value leaves the line untouched, so nothing is decompressed or
		// rewritten.
		if (value == null || StringUtils.isEmpty(value.toString())) {
			return;
		}
		// 解压
		List<CustomItem> customItems = JSON.parseArray(AnalysisCanvasUtils.unCompressData(value.toString()), CustomItem.class);
		// Items whose model cannot be resolved are skipped unchanged, but they are still part of
		// the list that is recompressed and written back at the end.
		customItems.forEach(customItem -> {
			BaseModel baseModel = ModelHelper.getModel(customItem);
			if (baseModel == null) {
				return;
			}
			//1.处理通用字段 model，dataset，dimensionViews
			commonProcess(baseModel, innerParam, globalParams);
			//2.特殊处理 chart 类型
			if (baseModel instanceof ChartModel && !"map".equals(((ChartModel) baseModel).getType())) {
				// Only chart items whose type is not "map" reach this point. Each dimension view
				// value is replaced only when the lookup returns a positive id. For example, "123"
				// mapped to 456 becomes "456", while a null or 0 result keeps "123".
				List<ChartConfigModel> chartConfig = ((ChartModel) baseModel).getChartConfig();
				chartConfig.forEach(chartConfigModel -> {
					if (chartConfigModel.getDimensionViews() != null) {
						for (Map.Entry<String, Object> entry : chartConfigModel.getDimensionViews().entrySet()) {
							Long dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),
									"t_eb_dimensionview", globalParams, innerParam);
							if (dimensionView != null && dimensionView.compareTo(Long.valueOf(0)) > 0) {
								entry.setValue(dimensionView.toString());
							}
						}
					}
				});
				// 仪表盘类型额外处理分段配置
				if ("gauge".equals(((ChartModel) baseModel).getType())) {
					// Gauge splits are mapped after the chart configs, through the same common id
					// mapping.
					specialProcessGauge(customItem, innerParam, globalParams);
				}
			}
			//3.特殊处理 biz 类型
			if (baseModel instanceof BizModel) {
				// Biz configs follow the same rule: dimension view ids are swapped only for
				// positive lookup results.
				List<BizValue> bizConfig = ((BizModel) baseModel).getBizConfig();
				bizConfig.forEach(bizValue -> {
					if (bizValue.getDimensionViews() != null) {
						for (Map.Entry<String, Object> entry : bizValue.getDimensionViews().entrySet()) {
							Long dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),
									"t_eb_dimensionview", globalParams, innerParam);
							if (dimensionView != null && dimensionView.compareTo(Long.valueOf(0)) > 0) {
								entry.setValue(dimensionView.toString());
							}
						}
					}
				});
			}
			//4.特殊处理 dupont 类型
			if (baseModel instanceof DupontModel) {
				// Dupont configs reuse BizValue and the same dimension view mapping as biz items.
				List<BizValue> dupontConfig = ((DupontModel) baseModel).getDupontConfig();
				dupontConfig.forEach(bizValue -> {
					if (bizValue.getDimensionViews() != null) {
						for (Map.Entry<String, Object> entry : bizValue.getDimensionViews().entrySet()) {
							Long dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),
									"t_eb_dimensionview", globalParams, innerParam);
							if (dimensionView != null && dimensionView.compareTo(Long.valueOf(0)) > 0) {
								entry.setValue(dimensionView.toString());
							}
						}
					}
				});
			}
			//5.特殊处理 report 类型
			if (baseModel instanceof ReportModel) {
				String tempId = ((ReportModel) baseModel).getTempId();
				// Like the other lookups, the template id is kept unless the lookup returns a
				// positive id.
				Long newTempId = DataModelImportGetNewValue.getInstance().getTargetValue(tempId,
						"t_eb_template", globalParams, innerParam);
				if (newTempId != null && newTempId.compareTo(Long.valueOf(0)) > 0) {
					((ReportModel) baseModel).setTempId(newTempId.toString());
				}
			}

			//更新CustomItem中的baseModel
			ModelHelper.updateModel(customItem, baseModel);
		});
		// 压缩
		currentLine.setValue(AnalysisCanvasUtils.compressData(JSON.toJSONString(customItems)));
	}

	/**
	 * 特殊处理Gauge类型
	 *
	 * @param customItem
	 * @param innerParam
	 * @param globalParams
	 */
	private void specialProcessGauge(CustomItem customItem, DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
		// Each split's SplitModel gets the model, dataset and dimension view mapping. The whole
		// list is then stored under "splits" in the item's gaugeConfig JSON, replacing the entry
		// that was there.
		List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(customItem);
		splitConfigs.forEach(config -> {
			SplitModel splitModel = config.getSplitModel();
			commonProcess(splitModel, innerParam, globalParams);
		});
		customItem.getC().getJSONObject("gaugeConfig").put("splits", splitConfigs);
	}

	/**
	 * 通用处理
	 *
	 * @param baseModel
	 * @param innerParam
	 * @param globalParams
	 */
	private void commonProcess(BaseModel baseModel, DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
		// A null model, for example a split without a SplitModel, is ignored.
		if (baseModel == null) {
			return;
		}
		// The model id is mapped first, then the dataset, then each dimension view. A value is
		// overwritten only when its lookup returns an id greater than 0.
		Long modelId = DataModelImportGetNewValue.getInstance().getTargetValue(baseModel.getModel(),
				"t_eb_model", globalParams, innerParam);
		if (modelId != null && modelId.compareTo(Long.valueOf(0)) > 0) {
			baseModel.setModel(modelId.toString());
		}
		Long dataset = DataModelImportGetNewValue.getInstance().getTargetValue(baseModel.getDataset(),
				"t_eb_dataset", globalParams, innerParam);
		if (dataset != null && dataset.compareTo(Long.valueOf(0)) > 0) {
			baseModel.setDataset(dataset.toString());
		}
		if (baseModel.getDimensionViews() != null) {
			for (Map.Entry<String, Object> entry : baseModel.getDimensionViews().entrySet()) {
				Long dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),
						"t_eb_dimensionview", globalParams, innerParam);
				if (dimensionView != null && dimensionView.compareTo(Long.valueOf(0)) > 0) {
					entry.setValue(dimensionView.toString());
				}
			}
		}
	}

	/**
	 * 对方案名称的处理
	 */
	public void getNameFieldString_Import(DataModelInnerParam innerParam) {
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		// The record's FNUMBER selects the set of existing names that getCopyName works against.
		// When that call returns an empty string, the imported name is kept.
		String number = currentLine.getLineJsonObj().getString("FNUMBER");
		String name = (String) currentLine.getValue();
		Set<String> nameSet = AnalysisCanvasService.getInstance().getCopyNameSet(number, "name");
		String copyName = AnalysisCanvasService.getInstance().getCopyName(name, nameSet);
		if (StringUtils.isNotEmpty(copyName)) {
			currentLine.setValue(copyName);
		}
	}

	/**
	 * 对方案编码的处理
	 */
	public void getNumberFieldString_Import(DataModelInnerParam innerParam) {
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		// The imported number serves both as the key for the existing-number set and as the base
		// for the copy. An empty result leaves the number unchanged.
		String number = (String) currentLine.getValue();
		Set<String> numberSet = AnalysisCanvasService.getInstance().getCopyNameSet(number, "number");
		String copyName = AnalysisCanvasService.getInstance().getCopyName(number, numberSet);
		if (StringUtils.isNotEmpty(copyName)) {
			currentLine.setValue(copyName);
		}
	}

	//导出：检查item内的模型是否与当前模型一致
	public boolean checkAllItemMatchCurrenModel(Row rowData, DataModelExportParam dmParam) {
		// Returns true when the item list is empty or no item resolves to a model. Otherwise it
		// returns true only if some item with a model differs from the exported model. With export
		// model 100, items "100" and "100" give false, and "100" and "200" give true.
		String modelId = dmParam.getModelid().toString();
		List<CustomItem> customItems = JSON.parseArray(AnalysisCanvasUtils.unCompressData(rowData.getString("FITEM")), CustomItem.class);
		if (CollectionUtils.isEmpty(customItems)) {
			return true;
		}
		//拿不到模型就是非模型数据，都算
		boolean allNull = customItems.stream().allMatch(customItem -> ModelHelper.getModel(customItem) == null);
		if (allNull) {
			return true;
		}
		//拿得到模型就比较id，存在不一致时返回true
		boolean allMatch = customItems.stream().filter(customItem -> ModelHelper.getModel(customItem) != null).allMatch(customItem -> {
			BaseModel baseModel = ModelHelper.getModel(customItem);
			return baseModel != null && modelId.equals(baseModel.getModel());
		});
		return !allMatch;
	}


	//导入：按是否同一个模型判断
	public boolean checkAnalysisCanvasNumber(DataModelInnerParam innerParam) {
		// Delegates to the same-model test, so the result is true only when the source and target
		// model ids are equal.
		return checkSameModelId(innerParam);
	}


	/**
	 * 导入：数据箱子校验，按是否同一个模型判断
	 *
	 * @param innerParam
	 * @return
	 */
	public boolean checkAnalysisCanvasBoxExisted(DataModelInnerParam innerParam) {
		// Uses the same rule as the number check: the source and target model ids must be equal.
		return checkSameModelId(innerParam);
	}

	/**
	 * 导入：判断是否同一个模型的
	 *
	 * @param innerParam
	 * @return true:来源模型与目标模型相同
	 */
	public boolean checkSameModelId(DataModelInnerParam innerParam) {
		Long toModelID = innerParam.getImportParam().getToModelID();
		Long fromModelID = innerParam.getImportParam().getFromModelID();
		// Objects.equals returns true when both ids are null, and false when only one is null.
		return Objects.equals(toModelID, fromModelID);
	}


}
