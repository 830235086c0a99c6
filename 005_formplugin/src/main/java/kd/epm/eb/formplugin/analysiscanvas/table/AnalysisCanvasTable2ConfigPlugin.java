/*
 * Drives the configuration panel for a table widget on an analysis canvas. It loads either the
 * widget's saved table model or the user's remembered defaults, lets the user pick a model, a
 * dataset and which dimensions go on rows versus columns, and on confirm returns a rebuilt
 * TableModel to the parent page. Row and column member definitions live in a child form opened
 * inside the 'partitionpanel' container; this plugin finds that form through the page id kept
 * under 'sub_page_id' and pushes row/column changes to it by command message. The page cache is
 * the shared state: 'canvasId', 'customItem', 'usedBoxId', 'model' and 'dataset' are written at
 * load and read by later handlers, and per-dimension keys hold member selections and dropdown
 * links. The dataset id must be cached before the combos are rebuilt, because both combo builders
 * read the dimension list of the cached dataset.
 */
package kd.epm.eb.formplugin.analysiscanvas.table;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * table组件配置面板
 */
public class AnalysisCanvasTable2ConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener,
		MainPage {

	/**
	 * Keys of the header fields that hold the row and column dimension numbers as one comma-joined
	 * string, for example "A,B". Every reader splits on commas and drops blank parts.
	 */
	private static final String ROW_DIM = "rowdim";
	private static final String COL_DIM = "coldim";

	/**
	 * Page cache key under which initRowColEntry stores the child form's page id; getChildView
	 * reads it back.
	 */
	private static final String SUB_PAGE_ID = "sub_page_id";

	/**
	 * Operation name sent to the child form when the row or column dimension set changes.
	 * ROW_ENTRY and COL_ENTRY are the child's entry grid keys and also select which cached
	 * row/column settings TableHelper returns.
	 */
	static final String OPT_ROWCOL_CHANGE = "rowColChange";
	static final String ROW_ENTRY = "rowentry";
	static final String COL_ENTRY = "colentry";

	/**
	 * 维度视图key中维度编码与行号之间的分隔符
	 */
	static final String F_SPLIT_CHAR = String.valueOf('_');

	/**
	 * Caches the launch parameters customItem, canvasId and usedBoxId before any initialisation.
	 * Later handlers, such as the OK action and the dropdown dialog, read them from the page cache
	 * rather than from the show parameter.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String itemJson = params.get("customItem").toString();
		this.getPageCache().put("customItem", itemJson);
		String canvasId = params.get("canvasId").toString();
		this.getPageCache().put("canvasId", canvasId);
		this.getPageCache().put("usedBoxId", params.get("usedBoxId").toString());
		setInitData(canvasId, itemJson);

	}

	/**
	 * 初始化数据
	 *
	 * @param canvasId 画布id
	 * @param itemJson 组件详情
	 */
	private void setInitData(String canvasId, String itemJson) {
		// Takes one of two paths. A widget still being added, or one with no saved tableModel, is
		// seeded from the user's remembered model and dataset plus the default row/column
		// dimensions. Any other widget has its saved model replayed.
		CustomItem customItem = JSON.parseObject(itemJson, CustomItem.class);
		JSONObject tableModelJson = customItem.getC().getJSONObject("tableModel");

		if (tableModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem)) {
			String modelId = AnalysisCanvasUserSelHelper.getModel(getView());
			String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(canvasId),
					IDUtils.toLong(modelId));

			if (StringUtils.isNotBlank(modelId)) {
				this.getModel().setValue("model", modelId);
				this.getPageCache().put("model", modelId);
			}

			// The dataset id goes into the page cache before setDefaultRowColDim, because the
			// combo rebuild inside it reads the dimension list of the cached dataset.
			if (StringUtils.isNotBlank(datasetId)) {
				this.getModel().setValue("dataset", datasetId);
				this.getPageCache().put("dataset", datasetId);

				//设置默认的行列分区维度
				setDefaultRowColDim(IDUtils.toLong(canvasId), IDUtils.toLong(datasetId));
			}

			// The child form is opened only when both ids are known. With initFlag true it
			// receives the default dimension lists instead of the item JSON.
			if (StringUtils.isNotBlank(modelId) &&
					StringUtils.isNotBlank(datasetId)) {
				initRowColEntry(IDUtils.toLong(modelId), IDUtils.toLong(datasetId), itemJson, true);
			}

			// Returning here keeps the saved-model path below from running for new or empty
			// widgets.
			return;
		}

		TableModel tableModel = tableModelJson.toJavaObject(TableModel.class);
		Long modelId = IDUtils.toLong(tableModel.getModel());
		Long datasetId = IDUtils.toLong(tableModel.getDataset());

		// Both ids are cached before initRowColDim for the same reason as in the default path: the
		// combo builders read the dataset from the page cache.
		this.getPageCache().put("model", String.valueOf(modelId));
		this.getModel().setValue("model", modelId);

		this.getPageCache().put("dataset", String.valueOf(datasetId));
		this.getModel().setValue("dataset", datasetId);

		JSONObject dimensionViews = tableModel.getDimensionViews();
		// A saved model without views is treated as having none, so later steps work on an empty
		// object instead of null.
		if (dimensionViews == null) {
			dimensionViews = new JSONObject();
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

		//初始化行列分区维度
		initRowColDim(tableModel.getRowDim(), tableModel.getColDim());

		//初始化表格数据
		initTableData(canvasId, tableModel, datasetId, modelCache, dimensionViews);

		//初始化行列分区数据
		initRowColEntry(modelId, datasetId, itemJson, false);
	}

	//设置默认的行列分区维度
	private void setDefaultRowColDim(long canvasId, long datasetId) {
		// Builds a single row partition holding only the Account dimension and a single column
		// partition holding only BudgetPeriod. It then runs them through the same combo,
		// header-field and cache setup used for saved models. Each default has one dimension, so
		// rowColDim ends with exactly two entries, row first.
		DimensionModel dimModel1 = new DimensionModel();
		dimModel1.setDim(SysDimensionEnum.Account.getNumber());
		List<List<DimensionModel>> rowDimList = Collections.singletonList(Lists.newArrayList(dimModel1));

		DimensionModel dimModel2 = new DimensionModel();
		dimModel2.setDim(SysDimensionEnum.BudgetPeriod.getNumber());
		List<List<DimensionModel>> colDimList = Collections.singletonList(Lists.newArrayList(dimModel2));


		//初始化行列分区维度
		initRowColDim(rowDimList, colDimList);

		//行维度的维度放到模型的行维度字段中
		List<DimensionModel> rowDimModelList = rowDimList.get(0);
		String rowDims = rowDimModelList.stream().map(DimensionModel::getDim).collect(Collectors.joining(","));
		this.getModel().setValue(ROW_DIM, rowDims);

		//列维度的维度放到模型的列维度字段中
		List<DimensionModel> colDimModelList = colDimList.get(0);
		String colDims = colDimModelList.stream().map(DimensionModel::getDim).collect(Collectors.joining(","));
		this.getModel().setValue(COL_DIM, colDims);


		//维度的初始化成员和展示类型放到缓存中
		List<String> rowColDim = new ArrayList<>(2);
		// Splitting the joined strings again yields the combined row-then-column list the helpers
		// expect.
		rowColDim.addAll(Arrays.asList(rowDims.split(",")));
		rowColDim.addAll(Arrays.asList(colDims.split(",")));
		AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(),canvasId,getModelId(),datasetId,
				AnalysisCanvasEnum.table,rowColDim);

		//维度的初始化行列分区定义放到页面实体数据中
		AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), canvasId, this.getModelId(), datasetId,
				AnalysisCanvasEnum.table, rowColDim);

	}

	//初始化表格数据
	private void initTableData(String canvasId, TableModel tableModel, long datasetId, IModelCacheHelper modelCache,
							   JSONObject views) {
		// Only the first partition of the saved row and column lists is read. Its dimension
		// numbers are joined into the header fields and collected, rows first, into rowColDim. For
		// example, row dims [A,B] and col dims [C] give ROW_DIM "A,B", COL_DIM "C" and rowColDim
		// [A,B,C]. An empty saved list leaves that field untouched and adds nothing.
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		List<String> rowColDim = new ArrayList<>(dimensionList.size());


		List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
		if (CollectionUtils.isNotEmpty(rowDimList)) {
			List<DimensionModel> dimModelList = rowDimList.get(0);
			String dims = dimModelList.stream().map(DimensionModel::getDim).collect(Collectors.joining(","));
			this.getModel().setValue(ROW_DIM, dims);
			rowColDim.addAll(Arrays.asList(dims.split(",")));
		}

		List<List<DimensionModel>> colDimList = tableModel.getColDim();
		if (CollectionUtils.isNotEmpty(colDimList)) {
			List<DimensionModel> dimModelList = colDimList.get(0);
			String dims = dimModelList.stream().map(DimensionModel::getDim).collect(Collectors.joining(","));
			this.getModel().setValue(COL_DIM, dims);
			rowColDim.addAll(Arrays.asList(dims.split(",")));
		}


		//维度的初始化成员和展示类型放到缓存中
		AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(),modelCache,IDUtils.toLong(canvasId),
				datasetId,tableModel.getDims(),views,AnalysisCanvasEnum.table,rowColDim);
		//维度的初始化行列分区定义放到页面实体数据中
		AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(),
				datasetId, AnalysisCanvasEnum.table, rowColDim);
	}


	//初始化行列分区数据
	private void initRowColEntry(long modelId, long datasetId, String itemJson, boolean initFlag) {
		// Opens the row/column partition child form inside 'partitionpanel'. The page id combines
		// this page's id with the current time, so each reopen (for example after a dataset
		// change) gets a fresh id. The id is stored both through cachePageId and under
		// 'sub_page_id', so getChildView sees only the newest form.
		this.getView().setVisible(Boolean.FALSE, "emptytab");

		//打开子页面
		String pageId = "eb_analysiscanvas_t2entry" + "_" + getView().getPageId() + "_" + System.currentTimeMillis();
		cachePageId(getPageCache(), "eb_analysiscanvas_t2entry", pageId);

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_analysiscanvas_t2entry");
		showParameter.setPageId(pageId);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("partitionpanel");
		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("dataset", datasetId);

		// On first setup the child receives the row and column dimension lists taken from the
		// header fields with blanks dropped, so "A,,B" becomes [A,B]. When restoring, it receives
		// the whole item JSON instead.
		if (initFlag) {
			String rowDimValue = this.getModel().getValue(ROW_DIM) == null ? "" : this.getModel().getValue(ROW_DIM).toString();
			String colDimValue = this.getModel().getValue(COL_DIM) == null ? "" : this.getModel().getValue(COL_DIM).toString();
			List<String> rowDim = Arrays.stream(rowDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
			List<String> colDim = Arrays.stream(colDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
			showParameter.setCustomParam("rowDim", rowDim);
			showParameter.setCustomParam("colDim", colDim);
		} else {
			showParameter.setCustomParam("customItem", itemJson);
		}

		this.getPageCache().put("sub_page_id", pageId);
		this.getView().showForm(showParameter);
	}

	/**
	 * Registers click handling for the two buttons and for the two entry fields that open pickers.
	 * It also routes the model and dataset F7 lookups through beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_ok", "btn_cancel", "dimmember", "dimselect");
		BasedataEdit model = this.getControl("model");
		model.addBeforeF7SelectListener(this);
		BasedataEdit dataSet = this.getControl("dataset");
		dataSet.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		// Filtering of the model and dataset lookups is left entirely to the shared helper.
		AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Each watched field gets its own reaction. Row and column dimension edits both go through
		// rebuildRowColDim, told which side changed.
		String key = e.getProperty().getName();

		if ("dataset".equals(key)) {
			DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// A change is applied when a new dataset is present and differs from the cached one.
			// If the dataset is cleared, the cached dataset is restored.
			if (newVal != null && (oldVal != null || !newVal.getString("id").equals(this.getPageCache().get("dataset")))) {
				// Switching dataset discards everything tied to the old one. Cached views are
				// cleared, user selections are refreshed, and the header fields and entryentity
				// are wiped. The combos are then reset with nothing excluded, the
				// Account/BudgetPeriod defaults are applied, and a new child form is opened with
				// them.
				String dataSetId = newVal.getString("id");
				this.getPageCache().put("dataset", dataSetId);
				AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
				//数据集变更后重新处理用户选择
				AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(),
						IDUtils.toLong(this.getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId));
				AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(),
						IDUtils.toLong(this.getPageCache().get("canvasId")), getModelId(),
						IDUtils.toLong(dataSetId),
						AnalysisCanvasEnum.table, Collections.emptyList());

				//清空行列分区
				this.getModel().setValue(ROW_DIM, null);
				this.getModel().setValue(COL_DIM, null);
				this.getModel().deleteEntryData("entryentity");

				// Passing null for both sides makes both combos list every non-Metric dimension
				// again before the defaults narrow them.
				initRowColDim(null, null);

				//设置默认的行列分区维度
				setDefaultRowColDim(IDUtils.toLong(this.getPageCache().get("canvasId")),
						IDUtils.toLong(dataSetId));

				//初始化行列分区数据
				initRowColEntry(getModelId(), IDUtils.toLong(dataSetId), "", true);

			} else {
				this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
			}

		} else if ("model".equals(key)) {
			DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newVal != null) {
				// A new model looks up the dataset remembered for this canvas and model. When none
				// exists, the cached dataset is removed first. If the dataset handler then runs on
				// the null value, its fallback has no id from the previous model to write back.
				String modelId = newVal.getString("id");
				this.getPageCache().put("model", modelId);
				String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(),
						IDUtils.toLong(this.getPageCache().get("canvasId")),
						IDUtils.toLong(modelId));
				if (datasetId == null) {
					this.getPageCache().remove("dataset");
				}
				this.getModel().setValue("dataset", datasetId);
			} else {
				// Clearing the model is not accepted: the field is set back to the current model
				// id.
				this.getModel().setValue("model", String.valueOf(this.getModelId()));
			}
		} else if (ROW_DIM.equals(key)) {
			rebuildRowColDim(true);
		} else if (COL_DIM.equals(key)) {
			rebuildRowColDim(false);


		} else if ("dimmember".equals(key)) {
			// Clearing a row's member text drops that dimension's cached selection under
			// '<dim>_select', so the next F7 opens with nothing preselected.
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			//删除了成员
			if (StringUtils.isBlank(newVal)) {
				//清空当前行的成员数据
				String dimNumber = getCurrEntryDim(rowIndex);
				this.getPageCache().remove(dimNumber + "_select");
			}

		} else if ("dimselect".equals(key)) {
			// A dropdown link and a member list exclude each other per row. While a dropdown
			// config is set, the member field is locked. Clearing the config removes the cached
			// link under 'dimselect<dim>' and unlocks the member field.
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			//删除了下拉配置
			if (StringUtils.isBlank(newVal)) {
				//清空当前行的下拉配置数据
				this.getPageCache().remove("dimselect" + getCurrEntryDim(rowIndex));
				this.getView().setEnable(true, rowIndex, "dimmember");
			} else {
				this.getView().setEnable(false, rowIndex, "dimmember");
			}

		} else if ("dimmemberismulti".equals(key)) {
			// Switching a row between single and multi acts only on a real change. Turning multi
			// off locks the dropdown field and clears both the dropdown and member values and
			// their cache entries, since the dropdown dialog is offered only to multi rows.
			// Turning multi on just unlocks the dropdown field.
			Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
			Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
			if (newVal.equals(oldVal)) {
				return;
			}

			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (!newVal) {
				this.getView().setEnable(false, rowIndex, "dimselect");
				//清空当前行的下拉配置数据
				this.getModel().setValue("dimselect", null, rowIndex);
				this.getModel().setValue("dimmember", null, rowIndex);
				String currEntryDim = getCurrEntryDim(rowIndex);
				this.getPageCache().remove(currEntryDim + "_select");
				this.getPageCache().remove("dimselect" + currEntryDim);
			} else {
				this.getView().setEnable(true, rowIndex, "dimselect");
			}
		}
	}

	@Override
	public Long getModelId() {
		// The model id comes from the shared helper reading the view, not from the 'model' page
		// cache entry.
		return AnalysisCanvasPluginHelper.getModelId(this.getView());
	}


	@Override
	public void click(EventObject evt) {
		// For OK, buildTabModel runs before anything is returned. Any KDBizException it throws
		// about missing row/column data therefore leaves this page open with nothing sent to the
		// parent.
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		//确定
		if ("btn_ok".equals(ctrlKey)) {
			Map<String, Object> returnMap = new HashMap<String, Object>();
			returnMap.put("event", "ok");
			returnMap.put("data", buildTabModel());
			this.getView().returnDataToParent(returnMap);
			this.getView().close();

		} else if ("btn_cancel".equals(ctrlKey)) {
			// Cancel returns only the event name, with no data.
			Map<String, Object> returnMap = new HashMap<String, Object>();
			returnMap.put("event", "cancel");
			this.getView().returnDataToParent(returnMap);
			this.getView().close();

		} else if ("dimmember".equals(ctrlKey)) {
			// Both entry fields act on the entry's current row. The member picker opens in
			// single-select mode when the row is not multi, and in range mode when it is.
			String dimNumber = getCurrEntryDim(null);
			boolean isMulti = getCurrEntryIsMulti();
			openDimSelect(dimNumber, !isMulti);

		} else if ("dimselect".equals(ctrlKey)) {
			String dimNumber = getCurrEntryDim(null);
			boolean isMulti = getCurrEntryIsMulti();
			// Dropdown config is offered only for multi rows. The cached relateId, if any, lets
			// the dialog open on the existing link.
			if (!isMulti) {
				return;
			}
			String relateId = this.getPageCache().get("dimselect" + dimNumber);
			openDropdownConfig(dimNumber, relateId);
		}


	}


	/**
	 * Opens the dropdown config dialog modally. It passes the widget name from the cached item
	 * JSON, the canvas, dataset and model ids, the dimension and any existing relateId. The result
	 * comes back through closedCallBack under 'dropdownConfigCloseCallback'.
	 */
	private void openDropdownConfig(String dimNumber, String relateId) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("eb_analysiscanvas_select");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack callBack = new CloseCallBack(this, "dropdownConfigCloseCallback");
		fsp.setCloseCallBack(callBack);
		fsp.setCustomParam("name", JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class).getName());
		fsp.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
		fsp.setCustomParam("dataset", this.getPageCache().get("dataset"));
		fsp.setCustomParam("model", getModelId());
		fsp.setCustomParam("dimNumber", dimNumber);
		fsp.setCustomParam("relateId", relateId);
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Member picker results are handled here. Dropdown results are applied by the shared
		// helper for the table widget type.
		String actionId = evt.getActionId();
		//选择维度成员的返回值
		if ("memberCloseCallback".equals(actionId)) {
			cacheSelectedDim(actionId, evt);
		}
		if ("dropdownConfigCloseCallback".equals(actionId)) {
			AnalysisCanvasPluginHelper.setSelectedDim(evt, getView(), AnalysisCanvasEnum.table);
		}
	}

	/**
	 * 缓存选择的维度
	 *
	 * @param actionId
	 * @param evt
	 */
	private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {

		// A picker that closes with no return data, such as a cancel, leaves the row and the cache
		// unchanged.
		if (evt.getReturnData() == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		List<TextEditSelectItem> list = new ArrayList<>();
		AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

		//维度成员
		if ("memberCloseCallback".equals(actionId)) {
			String dimNumber = getCurrEntryDim(null);
			// The member text loses its final character only when a comma appears after the first
			// position: "A,B," becomes "A,B", while text with no such comma is written as an empty
			// string. The item list is cached as JSON under '<dim>_select' so the next F7 can
			// preselect it.
			this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getCurrEntryRow());
			//缓存下选择的成员
			this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
		}
	}


	/**
	 * 弹出f7
	 *
	 * @param dimNumber
	 */
	private void openDimSelect(String dimNumber, boolean singleSelect) {
		// Every lookup is limited to the current model. Account members are further limited to the
		// cached dataset, and Metric members to the currency, non-monetary and rate data types.
		// Any earlier choice cached under '<dim>_select' is passed along for preselection, and
		// both picker variants report back as 'memberCloseCallback'.
		Long modelId = getModelId();
		Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// The dataset's business model id is passed only to the range picker.
		Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(new QFilter("model", "=", modelId));
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			qFilters.add(new QFilter("dataset", "=", dataSetId));
		} else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
			qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(
					MetricDataTypeEnum.CURRENCY.getIndex(),
					MetricDataTypeEnum.NONMONETARY.getIndex(),
					MetricDataTypeEnum.RATE.getIndex())));
		}

		// The view id for the dimension is resolved by the helper from the 'dimension_view' cache.
		long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());

		String selectItemStr = this.getPageCache().get(dimNumber + "_select");


		if (singleSelect) {
			AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, "memberCloseCallback", qFilters, selectItemStr, this.getView(), this);
		} else {
			AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, "memberCloseCallback", qFilters, selectItemStr, this.getView(), this);
		}

	}

	/**
	 * 初始化行列分区维度
	 *
	 * @param rowDim
	 * @param colDim
	 */
	private void initRowColDim(List<List<DimensionModel>> rowDim, List<List<DimensionModel>> colDim) {
		// Each side's combo excludes the dimensions already chosen on the other side, so a
		// dimension cannot be both a row and a column. Only the first partition of each list is
		// read, and a null or empty list excludes nothing. Example: rows [A] and columns [B] give
		// a row combo without B and a column combo without A.
		Set<String> rowDimNumber = Collections.emptySet();
		Set<String> colDimNumber = Collections.emptySet();
		if (rowDim != null && rowDim.size() > 0) {
			rowDimNumber = rowDim.get(0).stream().map(DimensionModel::getDim).collect(Collectors.toSet());
		}
		if (colDim != null && colDim.size() > 0) {
			colDimNumber = colDim.get(0).stream().map(DimensionModel::getDim).collect(Collectors.toSet());
		}
		rebuildRowCombo(colDimNumber);
		rebuildColCombo(rowDimNumber);
	}

	/**
	 * Lists every dimension of the cached dataset except Metric and the excluded numbers, in the
	 * order the model cache returns them. rebuildColCombo does the same for the column field.
	 */
	private void rebuildRowCombo(Set<String> excludeDims) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
		ComboEdit rowComboEdit = this.getControl(ROW_DIM);
		List<ComboItem> data = new ArrayList<>();

		dimensionList.stream().filter(dim -> !SysDimensionEnum.Metric.getNumber().equals(dim.getNumber()) &&
				!excludeDims.contains(dim.getNumber())).forEach(dim -> data.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber())));

		rowComboEdit.setComboItems(data);
	}

	private void rebuildColCombo(Set<String> excludeDims) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
		ComboEdit rowComboEdit = this.getControl(COL_DIM);
		List<ComboItem> data = new ArrayList<>();

		dimensionList.stream().filter(dim -> !SysDimensionEnum.Metric.getNumber().equals(dim.getNumber()) &&
				!excludeDims.contains(dim.getNumber())).forEach(dim -> data.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber())));

		rowComboEdit.setComboItems(data);
	}

	//变更行维度和列维度
	private void rebuildRowColDim(Boolean rowChange) {
		// Keeps rows and columns disjoint, with the side just edited winning: the other side loses
		// any dimension now on the edited side. Example: editing rows to "A,B" while columns are
		// "B,C" leaves columns "C", and if nothing is left the other field becomes an empty
		// string. LinkedHashSet keeps the user's order, so the rebuilt strings and lists follow
		// field order.
		String rowDimValue = this.getModel().getValue(ROW_DIM) == null ? "" : this.getModel().getValue(ROW_DIM).toString();
		String colDimValue = this.getModel().getValue(COL_DIM) == null ? "" : this.getModel().getValue(COL_DIM).toString();

		Set<String> rowSet = Arrays.stream(rowDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(LinkedHashSet::new));
		Set<String> colSet = Arrays.stream(colDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(LinkedHashSet::new));

		List<String> rowList = new ArrayList<>(16);
		List<String> colList = new ArrayList<>(16);
		if (rowChange) {
			rowList = new ArrayList<>(rowSet);
			//从列中减去已经存在于行中的维度
			Sets.SetView<String> newColSet = Sets.difference(colSet, rowSet);
			String newColDimValue = "";
			if (CollectionUtils.isNotEmpty(newColSet)) {
				colList = new ArrayList<>(newColSet);
				newColDimValue = String.join(",", newColSet);
			}
			// The other field is written only when its text actually changes, so no write happens
			// when no dimension was removed.
			if (!newColDimValue.equals(colDimValue)) {
				this.getModel().setValue(COL_DIM, newColDimValue);
			}
			// Only the other side's combo is rebuilt, now excluding the edited side's dimensions.
			rebuildColCombo(rowSet);
		} else {
			colList = new ArrayList<>(colSet);
			//从行中减去已经存在于列中的维度
			Sets.SetView<String> newRowSet = Sets.difference(rowSet, colSet);
			String newRowDimValue = "";
			if (CollectionUtils.isNotEmpty(newRowSet)) {
				rowList = new ArrayList<>(newRowSet);
				newRowDimValue = String.join(",", newRowSet);
			}
			if (!newRowDimValue.equals(rowDimValue)) {
				this.getModel().setValue(ROW_DIM, newRowDimValue);
			}
			rebuildRowCombo(colSet);
		}

		//重新加入数据到页面实体

		List<String> rowColList = new ArrayList<>(rowList);
		// Entry data is rebuilt from rows followed by columns, the same order the child form is
		// given.
		rowColList.addAll(colList);
		AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), getModelId(),
				IDUtils.toLong(this.getPageCache().get("dataset")), AnalysisCanvasEnum.table, rowColList);



		//通知子页面
		JSONObject param = new JSONObject();
		// The child form receives the two lists under rowDim and colDim with the OPT_ROWCOL_CHANGE
		// operation.
		param.fluentPut("rowDim", rowList)
				.fluentPut("colDim", colList);
		sendSubPlugin(OPT_ROWCOL_CHANGE, param);
	}

	/**
	 * Returns the dimension number of an entryentity row; a null index means the current row.
	 */
	private String getCurrEntryDim(Integer rowIndex) {
		if (rowIndex == null) {
			rowIndex = getCurrEntryRow();
		}
		DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		return row.getString("dimnumber");
	}

	private int getCurrEntryRow() {
		return this.getModel().getEntryCurrentRowIndex("entryentity");
	}

	/**
	 * Reads the multi flag of the current entryentity row.
	 */
	private Boolean getCurrEntryIsMulti() {
		DynamicObject row = this.getModel().getEntryRowEntity("entryentity", getCurrEntryRow());
		return row.getBoolean("dimmemberismulti");
	}

	/**
	 * First checks that both header fields hold at least one non-blank dimension, then assembles
	 * the views and the row/column partitions. buildRowColDim can also throw when the child form
	 * lacks rows or members. Meta and data are left null, and the flags are fixed to show=true,
	 * add=false, edit=false.
	 */
	private TableModel buildTabModel() {
		Object rowDim = this.getModel().getValue(ROW_DIM);
		if (rowDim == null || CollectionUtils.isEmpty(Arrays.stream(rowDim.toString().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList()))) {
			throw new KDBizException(ResManager.loadKDString("请选择行分区维度。", "AnalysisCanvasTable2ConfigPlugin_1", "epm-eb-formplugin"));
		}
		Object colDim = this.getModel().getValue(COL_DIM);
		if (colDim == null || CollectionUtils.isEmpty(Arrays.stream(colDim.toString().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList()))) {
			throw new KDBizException(ResManager.loadKDString("请选择列分区维度。", "AnalysisCanvasTable2ConfigPlugin_2", "epm-eb-formplugin"));
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		String datasetId = this.getPageCache().get("dataset");
		String canvasId = this.getPageCache().get("canvasId");
		String boxId = this.getPageCache().get("usedBoxId");

		//获得表头中维度的视图信息
		JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());
		//合并行列分区设置的视图
		mergeChildPluginView(dimensionViews);
		//校验构建视图的数据
		ModelHelper.checkViewIdExisted(dimensionViews);
		// Views are merged and checked first because buildDimensionModel reads the same
		// dimensionViews object.
		List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(getView(), modelCache, dimensionViews, datasetId, AnalysisCanvasEnum.table);


		TableModel tableModel = new TableModel();
		tableModel.setModel(String.valueOf(getModelId()));
		tableModel.setDataset(datasetId);
		tableModel.setDims(dimModels);
		tableModel.setRowDim(buildRowColDim(ROW_ENTRY));
		tableModel.setColDim(buildRowColDim(COL_ENTRY));
		tableModel.setMeta(null);
		tableModel.setData(null);
		tableModel.setShow(true);
		tableModel.setAdd(false);
		tableModel.setEdit(false);
		tableModel.setDimensionViews(dimensionViews);

		// The canvas dataset lookup runs only after every check has passed, just before returning.
		AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId),
				IDUtils.toLong(boxId), IDUtils.toLong(datasetId));

		return tableModel;
	}

	/**
	 * 合并行列分区设置的视图
	 *
	 * @param dimensionViews 维度视图
	 */
	private void mergeChildPluginView(JSONObject dimensionViews) {
		// Called only from buildTabModel, after both fields have been checked non-empty. It
		// rebuilds the per-partition-row view keys. Keys of the form '<dim>_<n>' whose dim is a
		// current row or column dimension are removed, while plain keys and keys of other dims
		// stay. Then each row of the child's row cache and column cache adds '<dim>_<index>' for
		// every current dimension that has a view id. Example: row 0 of the column cache holding
		// view 42 for C yields 'C_0' = "42".
		String rowDimValue = this.getModel().getValue(ROW_DIM).toString();
		String colDimValue = this.getModel().getValue(COL_DIM).toString();
		Set<String> rowSet = Arrays.stream(rowDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
		Set<String> colSet = Arrays.stream(colDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
		Set<String> rowColSet = new HashSet<>(rowSet.size() + colSet.size());
		rowColSet.addAll(rowSet);
		rowColSet.addAll(colSet);

		//删除dimensionView中属于行列分区维度且带_的key
		Set<String> removeKeys = new HashSet<>(dimensionViews.size());
		dimensionViews.keySet().forEach(k -> {
			if (!k.contains(F_SPLIT_CHAR)) {
				return;
			}
			String dimNumber = k.split(F_SPLIT_CHAR)[0];
			if (rowColSet.contains(dimNumber)) {
				removeKeys.add(k);
			}
		});
		// Keys are collected first and removed afterwards, because removing inside the forEach
		// would modify the map during its own iteration.
		removeKeys.forEach(dimensionViews::remove);

		JSONArray rowVoCache = TableHelper.getRowColVoCache(ROW_ENTRY, getChildView());

		for (int i = 0; i < rowVoCache.size(); i++) {
			JSONObject jsonObject = rowVoCache.getJSONObject(i);
			for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
				String dimNumber = entry.getKey();
				if (!rowColSet.contains(dimNumber)) {
					continue;
				}
				TableHelper.RowColVo rowColVo = ((JSONObject) entry.getValue()).toJavaObject(TableHelper.RowColVo.class);
				if (rowColVo.viewId != null) {
					dimensionViews.put(dimNumber + F_SPLIT_CHAR + i, String.valueOf(rowColVo.viewId));
				}
			}
		}

		// Row and column caches both use the bare partition index, so a key like 'C_0' can come
		// from either loop.
		JSONArray colVoCache = TableHelper.getRowColVoCache(COL_ENTRY, getChildView());
		for (int i = 0; i < colVoCache.size(); i++) {
			JSONObject jsonObject = colVoCache.getJSONObject(i);
			for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
				String dimNumber = entry.getKey();
				if (!rowColSet.contains(dimNumber)) {
					continue;
				}
				TableHelper.RowColVo rowColVo = ((JSONObject) entry.getValue()).toJavaObject(TableHelper.RowColVo.class);
				if (rowColVo.viewId != null) {
					dimensionViews.put(dimNumber + F_SPLIT_CHAR + i, String.valueOf(rowColVo.viewId));
				}
			}
		}

	}

	/**
	 * Converts one child entry grid into a list of partitions. Each grid row becomes one inner
	 * list, holding a DimensionModel with S set and the cached members for every dimension in the
	 * matching header field, in field order. An empty grid, a row whose cache lacks a dimension,
	 * or a dimension with no selected members throws a KDBizException naming the partition side
	 * and the dimension.
	 */
	private List<List<DimensionModel>> buildRowColDim(String entryKey) {
		IFormView childView = getChildView();
		String entryName = ROW_ENTRY.equals(entryKey) ? ResManager.loadKDString("行分区", "AnalysisCanvasTable2ConfigPlugin_7", "epm-eb-formplugin") :
				ResManager.loadKDString("列分区", "AnalysisCanvasTable2ConfigPlugin_8", "epm-eb-formplugin");


		EntryGrid entryGrid = childView.getControl(entryKey);
		IDataModel dataModel = entryGrid.getModel();
		int entryRowCount = dataModel.getEntryRowCount(entryKey);
		if (entryRowCount <= 0) {
			if (ROW_ENTRY.equals(entryKey)) {
				throw new KDBizException(ResManager.loadKDString("请配置行分区数据。", "AnalysisCanvasTable2ConfigPlugin_5", "epm-eb-formplugin"));
			} else {
				throw new KDBizException(ResManager.loadKDString("请配置列分区数据。", "AnalysisCanvasTable2ConfigPlugin_6", "epm-eb-formplugin"));
			}
		}

		List<String> dimList;
		if (ROW_ENTRY.equals(entryKey)) {
			String rowDimValue = this.getModel().getValue(ROW_DIM) == null ? "" : this.getModel().getValue(ROW_DIM).toString();
			dimList = Arrays.stream(rowDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());

		} else {
			String colDimValue = this.getModel().getValue(COL_DIM) == null ? "" : this.getModel().getValue(COL_DIM).toString();
			dimList = Arrays.stream(colDimValue.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		long datasetId = IDUtils.toLong(this.getPageCache().get("dataset"));
		JSONArray rowColVoCacheList = TableHelper.getRowColVoCache(entryKey, getChildView());

		List<List<DimensionModel>> dimModelListArr = new ArrayList<>(entryRowCount);

		for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
			// The cache array is indexed by grid row, so row i of the grid reads entry i of the
			// cache.
			JSONObject rowColVoCache = rowColVoCacheList.getJSONObject(rowIndex);
			List<DimensionModel> dimModelList = new ArrayList<>(dimList.size());

			for (String dimNumber : dimList) {
				Object cacheObj = rowColVoCache.get(dimNumber);
				if (cacheObj == null) {
					String dimName = modelCache.getDimension(dimNumber).getName();
					throw new KDBizException(
							String.format(ResManager.loadKDString("请配置%1$s：%2$s的维度成员。",
									"AnalysisCanvasTable2ConfigPlugin_4", "epm-eb-formplugin"), entryName, dimName));
				}
				TableHelper.RowColVo rowColVo = ((JSONObject) cacheObj).toJavaObject(TableHelper.RowColVo.class);
				List<TextEditSelectItem> selectItemList = rowColVo.getSelectItemList();
				if (CollectionUtils.isEmpty(selectItemList)) {
					String dimName = modelCache.getDimension(dimNumber).getName();
					throw new KDBizException(
							String.format(ResManager.loadKDString("请配置%1$s：%2$s的维度成员。",
									"AnalysisCanvasTable2ConfigPlugin_4", "epm-eb-formplugin"), entryName, dimName));
				}
				// Each member is checked against the model, dataset, dimension and the row's view
				// before conversion. Scope is parsed from text, so a non-numeric scope throws
				// NumberFormatException.
				List<MemberModel> memberModels = selectItemList.stream().map(s -> {
					AnalysisCanvasPluginHelper.checkDimension(modelCache, datasetId, dimNumber,
							IDUtils.toLong(rowColVo.getViewId()), s.getNumber());
					MemberModel memberModel = new MemberModel();
					memberModel.setNum(s.getNumber());
					memberModel.setScope(Integer.parseInt(s.getScope()));
					return memberModel;
				}).collect(Collectors.toList());

				DimensionModel dimModel = new DimensionModel();
				dimModel.setDim(dimNumber);
				dimModel.setS(true);
				dimModel.setMems(memberModels);
				dimModelList.add(dimModel);
			}
			dimModelListArr.add(dimModelList);
		}
		return dimModelListArr;
	}


	/**
	 * Finds the child form by the page id stored in initRowColEntry; after a reopen, the newest id
	 * wins.
	 */
	private IFormView getChildView() {
		String pageId = this.getPageCache().get(SUB_PAGE_ID);
		return this.getView().getView(pageId);
	}

	/**
	 * Builds a command naming the two form ids, the operation and a single parameter object, then
	 * sends it through this view.
	 */
	private void sendSubPlugin(String operation, JSONObject param) {

		CommandParam cmd = new CommandParam("eb_analysiscanvas_table2", "eb_analysiscanvas_t2entry",
				operation, new Object[]{param});
		sendMsg(this.getView(), cmd);
	}

}
