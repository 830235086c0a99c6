/*
 * Drives the gauge chart settings sub-page of an analysis canvas: it picks one gauge dimension,
 * its members and per-row dimension member settings, then hands a ChartModel back to the parent
 * page. A saved model in the "chartModel" custom parameter is restored on load; otherwise Account
 * becomes the gauge dimension. Member pickers open F7 dialogs, and their close callbacks store
 * both the display text in the field and the selected items as JSON in the page cache. Those cache
 * entries ("serialdimrange_select", "<dim>_select", "dimselect<dim>", "dimension_view",
 * "relationId") are the state shared by clicks, callbacks, field changes and the final build,
 * which fails unless the gauge member cache is filled.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasChartEnum;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 仪表盘
 *
 */
 public class AnalysisCanvasChartGaugeChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String canvasId = getCanvasId(this.getView());
		String datasetId = getDatasetId(this.getView());
		if (StringUtils.isEmpty(datasetId)) {
			return;
		}
		ChartModel chartModel = JSONObject.parseObject((String)this.getView().getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);
		if (chartModel != null) {
			// Only the first chart config is read, matching buildChartModel, which always saves a
			// single-element config list.
			ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
			// Stored as JSON so buildChartModel can parse it back and keep the saved relation ids.
			this.getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
			this.getModel().setValue("serialdim", chartConfig.getSerDim());
			JSONObject dimensionViews = chartConfig.getDimensionViews();
			if (dimensionViews == null) {
				dimensionViews = new JSONObject();
			}
			// An empty JSON object is cached when the model has no views, so later lookups under
			// "dimension_view" always find a value.
			this.getPageCache().put("dimension_view", dimensionViews.toJSONString());
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			this.clear();
			this.initComboBox();
			// Restores the saved gauge members and the row entries for the remaining dimensions
			// from the first config.
			this.initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), dimensionViews, modelCache);
		} else {
			this.initComboBox();
			this.getModel().setValue("serialdim", SysDimensionEnum.Account.getNumber()); // 默认仪表盘维度
			// Account is passed as the only dimension to skip, because it is already the gauge
			// dimension and gets no row of its own.
			AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId),
					AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
			AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId),
					AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these three controls are registered here, so only their keys reach click from this
		// registration.
		this.addClickListeners("serialdimrange", "dimmember", "dimselect");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if ("serialdim".equals(key)) { // 仪表维度
			// Only the first change set entry is read; a gauge dimension switch discards its
			// members and rebuilds the rows without the new dimension.
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			clearSerialRange();
			this.rebuildDimEntry(null, newVal);
		} else if ("dimmember".equals(key)) { // 只读成员
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (StringUtils.isBlank(newVal)) {
				// 值为空，清除缓存数据
				String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
				// Dropping "<dim>_select" means the next member dialog for this row opens with no
				// preselection, since openDimSelect reads that key.
				this.getPageCache().remove(dimNumber + "_select");
			}
		} else if ("serialdimrange".equals(key)) { // 仪表维度成员
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newVal)) {
				// 值为空，清除缓存数据
				this.getPageCache().remove("serialdimrange_select");
			}
		} else if ("dimselect".equals(key)) { // 下拉选项
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (StringUtils.isBlank(newVal)) {
				// 值为空，清除缓存数据
				this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
				// 无下拉框配置选项，解锁dimmember
				this.getView().setEnable(true, rowIndex, "dimmember");
			} else {
				// 存在下拉框配置选项，锁定dimmember
				this.getView().setEnable(false, rowIndex, "dimmember");
			}
		} else if ("dimmemberismulti".equals(key)) { // 是否多选
			Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
			Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
			// An unchanged flag is ignored so the row is not reset needlessly.
			if (newVal.equals(oldVal)) {
				return;
			}
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			// Turning multi-select off disables and clears the dropdown, clears the member, and
			// drops both cache entries for the row's dimension so no stale choice survives.
			if (!newVal) {
				this.getView().setEnable(false, rowIndex, "dimselect"); // 下拉框联动可编辑性
				this.getModel().setValue("dimselect", null, rowIndex); // 下拉框清空
				// 重置成员
				this.getModel().setValue("dimmember", null, rowIndex);
				String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
				this.getPageCache().remove(currEntryDim + "_select");
				this.getPageCache().remove("dimselect" + currEntryDim);
			} else {
				this.getView().setEnable(true, rowIndex, "dimselect");
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		if ("serialdimrange".equals(ctrlKey)) { // 仪表维度成员点击
			Object dim = this.getModel().getValue("serialdim");
			// Member selection needs a gauge dimension first; here a blank value raises an error,
			// while the source and target branches below just return.
			if (dim == null || StringUtils.isBlank(dim.toString())) {
				throw new KDBizException(ResManager.loadKDString("请选择仪表维度。", "AnalysisCanvasChartGaugeChildPlugin_1", "epm-eb-formplugin"));
			}
			String dimNumber = dim.toString();
			// True means openNewF7 is used; the callback id sends the result to cacheSelectedDim.
			this.openDimSelect(dimNumber, "chartSerRangeCloseCallback", true, "dimension_view");
		} else if ("sourcedimmember".equals(ctrlKey)) { // 源成员点击
			Object dim = this.getModel().getValue("serialdim");
			if (dim == null || StringUtils.isBlank(dim.toString())) {
				return;
			}
			String dimNumber = dim.toString();
			// Source and target member dialogs use the gauge dimension too, with their own
			// callback ids.
			this.openDimSelect(dimNumber, "chartSourceDimMemberCloseCallback", true, "dimension_view");
		} else if ("targetdimmember".equals(ctrlKey)) {
			Object dim = this.getModel().getValue("serialdim");
			if (dim == null || StringUtils.isBlank(dim.toString())) {
				return;
			}
			String dimNumber = dim.toString();
			this.openDimSelect(dimNumber, "chartTargetDimMemberCloseCallback", true, "dimension_view");
		} else if ("dimmember".equals(ctrlKey)) { // 只读成员
			String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
			if (StringUtils.isBlank(dimNumber)) {
				return;
			}
			boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
			// A single-select row gets the plain F7 and a multi-select row the custom range
			// dialog, hence the negation.
			this.openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view");
		} else if ("dimselect".equals(ctrlKey)) { // 下拉选项
			String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
			boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
			// Dropdown configs only apply to multi-select rows; other rows ignore the click.
			if (!isMulti) {
				return;
			}
			String relateId = this.getPageCache().get("dimselect" + dimNumber);
			openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
		}
	}

	public void dealMsg(CommandParam command) {
		// The parent's OK command triggers validation and the build, then the model is sent to the
		// parent form as the only command argument.
		if ("btn_ok".equals(command.getOperation())) {
			ChartModel chartModel = this.buildChartModel();
			CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.map.getFormName(),
					"eb_analysiscanvas_parent", "btn_ok", new Object[]{chartModel});
			this.sendMsg(this.getView(), cmd);
		}
		// A dataset change resets the cached views, reloads the member caches and rows for the new
		// dataset with Account skipped, refills the combo and clears the gauge dimension and its
		// members.
		if ("dataset".equals(command.getOperation())) {
			AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
			// 数据集改变，重置维度成员
			String dataSetId = (String) command.getParam().get(0);
			AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getCanvasId(this.getView())),
					this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
			AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(this.getView())),
					this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.chart, Collections.singletonList(SysDimensionEnum.Account.getNumber()));

			this.initComboBox();
			this.getModel().setValue("serialdim", null);
			this.clear();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Ids are matched partly by prefix, but cacheSelectedDim stores data only for the exact
		// ids chartSerRangeCloseCallback and chartMemberCloseCallback.
		if ("chartHorRangeCloseCallback".equals(actionId) || actionId.startsWith("chartSerRangeCloseCallback")
				|| actionId.startsWith("chartMemberCloseCallback")) {
			cacheSelectedDim(actionId, evt);
		}
		if ("dropdownConfigCloseCallback".equals(actionId)) {
			// Dropdown config results are applied to the current row by the shared helper.
			setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.chart);
		}
	}

	protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
		// A dialog closed without a choice returns null data and changes nothing.
		if (evt.getReturnData() == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		List<TextEditSelectItem> list = new ArrayList<>();
		// The helper fills sb with the display text and list with the selected items, reading
		// views from "dimension_view".
		AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());
		if ("chartSerRangeCloseCallback".equals(actionId)) {
			// The last character is cut only when a comma occurs after index 0, e.g. "1001,1002,"
			// becomes "1001,1002"; text with no such comma yields an empty field.
			this.getModel().setValue("serialdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
			// This cache entry is what checkRequiredData tests and what openDimSelect passes as
			// preselection.
			this.getPageCache().put("serialdimrange_select", JSON.toJSONString(list));
		} else if ("chartMemberCloseCallback".equals(actionId)) {
			String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
			this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
					AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
			// Keyed by the current row's dimension, matching the key openDimSelect builds for
			// non-gauge dimensions.
			this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
		}
	}

	private ChartModel buildChartModel() {
		// Validation runs first so a missing gauge dimension or member set stops the build with a
		// message.
		this.checkRequiredData();
		// The chart type comes from the parent view's model, so this page must be opened as a
		// child of that view.
		String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();
		String datasetId = this.getDatasetId(this.getView());
		String canvasId = this.getCanvasId(this.getView());
		String boxId = this.getPageCache().get("usedBoxId");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
		JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
		ModelHelper.checkViewIdExisted(dimensionViews);
		// ser
		Pair<String, List<MemberModel>> serDimPair = buildDimMember(this.getView(), modelCache, datasetId, "serialdim",
				"serialdimrange", "_select", dimensionViews);
		// config
		ChartConfigModel chartConfig = this.buildConfigModel(this.getView(), modelCache, datasetId,
				dimensionViews, "gauge", serDimPair, AnalysisCanvasEnum.chart);
		// main model
		ChartModel chartModel = new ChartModel();
		chartModel.setModel(String.valueOf(this.getModelId()));
		chartModel.setDataset(datasetId);
		chartModel.setType(chartType);
		chartModel.setChartConfig(Collections.singletonList(chartConfig));
		// When no saved model was loaded the cache holds no relationId, and fastjson parses null
		// to null.
		List<String> relationId = JSONObject.parseArray(this.getPageCache().get("relationId"), String.class);
		chartModel.setRelationId(relationId);
		// Both flags are set false on every build.
		chartModel.setAdd(false);
		chartModel.setEdit(false);
		chartModel.setDimensionViews(dimensionViews);
		AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId),
				IDUtils.toLong(datasetId));
		return chartModel;
	}

	/**
	 * 清空所有选择过的内容
	 */
	protected void clear() {
		// Only the gauge member selection is reset.
		this.clearSerialRange();
	}

	/**
	 * 清空仪表维度内容
	 */
	protected void clearSerialRange() {
		// 清空仪表维度成员及缓存数据
		this.getModel().setValue("serialdimrange", null);
		// The cache must be cleared with the field, or the build would still accept the old
		// members.
		this.getPageCache().remove("serialdimrange_select");
	}

	/**
	 * 初始化仪表维度下拉框
	 */
	protected void initComboBox() {
		// A null horizontal dimension means only Metric is left out of the combo.
		this.initSerialDim(null);
	}

	/**
	 * 仪表维度下拉框
	 */
	protected void initSerialDim(String horDim) {
		Long modelId = this.getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(this.getView())));
		ComboEdit comboEdit = (ComboEdit) this.getView().getControl("serialdim");
		List<ComboItem> data = new ArrayList<>();
		dimensionList.forEach(dimension -> {
			String dimNumber = dimension.getNumber();
			// Skips the dimension passed in and Metric; dimNumber.equals(null) is false, so null
			// skips nothing extra.
			if (dimNumber.equals(horDim) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
				return;
			}
			// Items show the dimension name and store its number, the value later compared to
			// Account and Metric numbers.
			data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
		});
		comboEdit.setComboItems(data);
	}

	protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, JSONObject dimensionViews,
							   IModelCacheHelper modelCache) {
		// A model with no configs leaves the gauge members and rows unset.
		if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
			return;
		}
		// set charts
		ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
		List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
		// 这几个维度/实体页面单独处理【ser】
		List<String> ignoreDimNumbers = new ArrayList<>(4);
		AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews,
				chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreDimNumbers,
				"serialdim", "serialdimrange", AnalysisCanvasEnum.chart);
		AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId),
				dataSetId, chartConfig.getDims(), dimensionViews, AnalysisCanvasEnum.chart, ignoreDimNumbers);
		AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(),
				dataSetId, AnalysisCanvasEnum.chart, ignoreDimNumbers);
	}

	private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
		Long modelId = this.getModelId();
		Long dataSetId = IDUtils.toLong(getDatasetId(this.getView()));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
		List<QFilter> qFilters = new ArrayList<>(16);
		// Member lookups are always limited to the current model.
		qFilters.add(new QFilter("model", "=", modelId));
		// Account members are also limited to the dataset; Metric members only to currency,
		// non-monetary and rate data types.
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) { // 指标维度需过滤数据集
			qFilters.add(new QFilter("dataset", "=", dataSetId));
		} else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) { // 度量维度需过滤数据类型
			qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
					MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
		}
		// 获取维度视图
		long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, this.getView());
		String selectKey;
		// Gauge members are cached under "serialdimrange", any other dimension under its own
		// number, so this picks the matching preselection.
		if ("chartSerRangeCloseCallback".equals(callback)) {
			selectKey = "serialdimrange";
		} else {
			selectKey = dimNumber;
		}
		String selectItemStr = this.getPageCache().get(selectKey + "_select");
		if (singleSelect) {
			AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback,
					qFilters, selectItemStr, this.getView(), this);
		} else { // 自定义选择范围
			AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber,
					viewId, callback, qFilters, selectItemStr, this.getView(), this);
		}
	}

	@Override
	public Long getModelId() {
		// The model id is read from the view and converted to Long.
		return IDUtils.toLong(getModelId(this.getView()));
	}

	/**
	 * 维度变化，构建页面维度实体
	 */
	protected void rebuildDimEntry(String horDim, String serialDim) {
		Long modelId = this.getModelId();
		// An empty model id stops the rebuild before any row is touched.
		if (IDUtils.isEmptyLong(modelId)) {
			return;
		}
		List<String> ignoreDimNumbers = new ArrayList<>(4);
		// Blank dimensions are not added, so from propertyChanged, where horDim is null, only the
		// new gauge dimension is skipped.
		if (StringUtils.isNotBlank(horDim)) {
			ignoreDimNumbers.add(horDim);
		}
		if (StringUtils.isNotBlank(serialDim)) {
			ignoreDimNumbers.add(serialDim);
		}
		AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(this.getView())),
				this.getModelId(), IDUtils.toLong(this.getDatasetId(this.getView())),
				AnalysisCanvasEnum.chart, ignoreDimNumbers);
	}

	private void checkRequiredData() {
		Object serDim = this.getModel().getValue("serialdim");
		// Only a null gauge dimension fails here; the member check below reads the cache, not the
		// field text.
		if (serDim == null) {
			throw new KDBizException(ResManager.loadKDString("请选择仪表维度。", "AnalysisCanvasChartGaugeChildPlugin_1", "epm-eb-formplugin"));
		}
		String serDimRanges = this.getPageCache().get("serialdimrange_select");
		// A blank or missing cache entry means no members were chosen through the dialog.
		if (StringUtils.isBlank(serDimRanges)) {
			throw new KDBizException(ResManager.loadKDString("请选择仪表维度成员。", "AnalysisCanvasChartGaugeChildPlugin_2", "epm-eb-formplugin"));
		}
	}
}
