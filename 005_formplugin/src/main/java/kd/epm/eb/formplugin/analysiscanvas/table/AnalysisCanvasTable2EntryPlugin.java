/*
 * Drives a form with two entry grids, rowentry and colentry, which pick dimension members for the
 * rows and columns of a table dataset. At creation it builds one hidden text field per dataset
 * dimension in each grid, and adds matching dynamic properties to a cloned entity type. It then
 * either shows the requested dimension columns or refills rows from a saved table model. Clicking
 * a cell opens a member selector, and the reply fills the cell. Beside the grid values, a per-row
 * JSON cache in TableHelper holds each dimension's view id and selected items, and the row add,
 * delete, move and copy handlers keep that cache index-aligned with the grid rows.
 */
package kd.epm.eb.formplugin.analysiscanvas.table;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasEntryHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description:for table dataset
  */
public class AnalysisCanvasTable2EntryPlugin extends AbstractBasePlugin implements ClickListener, SubPage {
	
	/**
	 * Middle segment of row field keys, which have the form "dimmember" + separator + flag +
	 * separator + lower-cased dimension number; click and propertyChanged read it back as
	 * split[1].
	 */
	private static final String F_ROW_FLAG = "row";

	private static final String F_COL_FLAG = "col";

	/**
	 * Action id of the member selector opened from a row cell; closedCallBack uses it to pick
	 * rowentry as the target.
	 */
	private static final String CLOSE_CALLBACK_MEMBER_ROW = "rowMemberCloseCallback";

	private static final String CLOSE_CALLBACK_MEMBER_COL = "colMemberCloseCallback";

	private static final String BTN_ROW_COPY = "row_copy";
	private static final String BTN_COL_COPY = "col_copy";

	@Override
	public void initialize() {
		super.initialize();
		// Both grids are declared as custom controls; onGetControl below supplies their grid items
		// and cell editors.
		getView().addCustomControls("rowentry");
		getView().addCustomControls("colentry");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The dataset id is kept in the page cache because later requests (clicks, callbacks,
		// entity-type rebuilds) read it from there instead of from the show parameters.
		long modelId = IDUtils.toLong(formShowParameter.getCustomParam("model"));
		long datasetId = IDUtils.toLong(formShowParameter.getCustomParam("dataset"));
		getPageCache().put("model", String.valueOf(modelId));
		getPageCache().put("dataset", String.valueOf(datasetId));

		this.initEntry(datasetId);

		List<Object> rowDimList = (List<Object>) formShowParameter.getCustomParam("rowDim");
		List<Object> colDimList = (List<Object>) formShowParameter.getCustomParam("colDim");
		// With both dimension lists supplied, only column visibility is set and no saved data is
		// loaded; otherwise rows are rebuilt from the customItem JSON.
		if (rowDimList != null && colDimList != null) {
			this.setRowColDimVisible(rowDimList, colDimList);
		} else {
			this.buildEntry(datasetId, (String) formShowParameter.getCustomParam("customItem"));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_ROW_COPY, BTN_COL_COPY);
	}

	/**
	 * Builds the grid metadata with one text field per dataset dimension in each entry. Every
	 * field starts hidden, and setRowColDimVisible or setEntryData later shows the ones in use.
	 */
	private void initEntry(long datasetId) {
		EntryAp rowEntryAp = AnalysisCanvasEntryHelper.createEntry("rowentry");
		EntryAp colEntryAp = AnalysisCanvasEntryHelper.createEntry("colentry");

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		List<String> rowFieldKeys = new ArrayList<>(dimensionList.size());
		List<String> colFieldKeys = new ArrayList<>(dimensionList.size());

		for (Dimension dim : dimensionList) {
			String rowFieldKey = this.getRowFieldKey(dim.getNumber());
			AnalysisCanvasEntryHelper.createEntryTextFieldAp(rowEntryAp, rowFieldKey, dim.getName(), "default");
			String colFieldKey = this.getColFieldKey(dim.getNumber());
			AnalysisCanvasEntryHelper.createEntryTextFieldAp(colEntryAp, colFieldKey, dim.getName(), "default");

			rowFieldKeys.add(rowFieldKey);
			colFieldKeys.add(colFieldKey);
		}

		AnalysisCanvasEntryHelper.updateEntry(rowEntryAp, this.getView());
		AnalysisCanvasEntryHelper.updateEntry(colEntryAp, this.getView());

		// Passing null makes registerDynamicProps use the current model's entity type, so the new
		// fields have backing properties before any value is set.
		this.registerDynamicProps(null);

		getView().setVisible(false, rowFieldKeys.toArray(new String[0]));
		getView().setVisible(false, colFieldKeys.toArray(new String[0]));
	}

	/**
	 * Adds a simple property for each dimension field to both entry types, using either the
	 * supplied entity type or the model's own. It is skipped when no dataset id is cached yet,
	 * e.g. before afterCreateNewData has run.
	 */
	private void registerDynamicProps(MainEntityType mainEntityType) {
		if (mainEntityType == null)
			mainEntityType = this.getModel().getDataEntityType();

		if (StringUtils.isBlank(getPageCache().get("dataset")))
			return;

		long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

		EntryType rowEntryType = (EntryType) mainEntityType.getAllEntities().get("rowentry");
		rowEntryType.createPropIndexs();
		// Both entries are marked db-ignore, so their dynamic values live only in the form model.
		rowEntryType.setDbIgnore(true);
		EntryType colEntryType = (EntryType) mainEntityType.getAllEntities().get("colentry");
		colEntryType.createPropIndexs();
		colEntryType.setDbIgnore(true);
		for (Dimension dim : dimensionList) {
			AnalysisCanvasEntryHelper.registerSimpleProp(rowEntryType, this.getRowFieldKey(dim.getNumber()));
			AnalysisCanvasEntryHelper.registerSimpleProp(colEntryType, this.getColFieldKey(dim.getNumber()));
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// clone a new entityType, important
			MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
			// The dynamic properties are registered on the clone, so the original entity type
			// passed in by the event is left unmodified.
			this.registerDynamicProps(newEntityType);
			e.setNewEntityType(newEntityType);
		} catch (CloneNotSupportedException ex) {
			throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Cell editors have keys containing the separator followed by the row or column flag. Each
		// gets a text control with this plugin as click listener, so clicking opens the member
		// selector.
		if (ctrlKey.indexOf(AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + F_ROW_FLAG) > 0
				|| ctrlKey.indexOf(AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + F_COL_FLAG) > 0) {
			String entryKey = ctrlKey.indexOf(AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + F_ROW_FLAG) > 0
					? "rowentry" : "colentry";
			TextEdit edit = AnalysisCanvasEntryHelper.createEntryTextCtl(ctrlKey, entryKey, this.getModel(), this.getView());
			edit.addClickListener(this);
			e.setControl(edit);
		} else if ("rowentry".equals(ctrlKey) || "colentry".equals(ctrlKey)) {
			EntryGrid entryGrid = (EntryGrid) e.getControl();
			if (entryGrid == null)
				return;
			long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
			// The grid's items are rebuilt from scratch with one text control per dataset
			// dimension, so the grid columns follow the current dataset's dimension list.
			entryGrid.getItems().clear();
			for (Dimension dim : dimensionList) {
				String fieldKey =
						"rowentry".equals(ctrlKey) ? this.getRowFieldKey(dim.getNumber()) : this.getColFieldKey(dim.getNumber());
				TextEdit colEdit =
						AnalysisCanvasEntryHelper.createEntryTextCtl(fieldKey, ctrlKey, entryGrid.getModel(), this.getView());
				entryGrid.getItems().add(colEdit);
			}
		}
	}

	/**
	 * Loads a saved table layout into both grids. It returns without changes when there is no
	 * tableModel, when the item is flagged as an add (isAdd), or when the saved model belongs to a
	 * different dataset than the one opened.
	 */
	private void buildEntry(long datasetId, String itemJson) {
		CustomItem customItem = JSON.parseObject(itemJson, CustomItem.class);
		JSONObject tableModelJson = customItem.getC().getJSONObject("tableModel");
		if (tableModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem))
			return;

		TableModel tableModel = tableModelJson.toJavaObject(TableModel.class);
		long modelDatasetId = IDUtils.toLong(tableModel.getDataset());
		if (datasetId != modelDatasetId)
			return;

		JSONObject dimensionViews = tableModel.getDimensionViews();
		// A missing dimensionViews map is replaced by an empty one, so every view id lookup in
		// setEntryData yields null instead of failing.
		if (dimensionViews == null)
			dimensionViews = new JSONObject();

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

		// 行维度
		List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
		setEntryData(modelCache, rowDimList, dimensionViews, "rowentry");

		// 列维度
		List<List<DimensionModel>> colDimList = tableModel.getColDim();
		setEntryData(modelCache, colDimList, dimensionViews, "colentry");
	}

	/**
	 * Creates one grid row per inner list of dimList and a matching cache slot per row. Each
	 * dimension in a row gets its member text, and its view id and items are cached. Only fields
	 * that received a value are made visible.
	 */
	private void setEntryData(IModelCacheHelper modelCache, List<List<DimensionModel>> dimList, JSONObject dimensionViews,
			String entryKey) {
		IDataModel dataModel = this.<Control>getControl(entryKey).getModel();
		Set<String> fieldKeys = new HashSet<>(16);
		dataModel.batchCreateNewEntryRow(entryKey, dimList.size());
		TableHelper.createNewCache(entryKey, dimList.size(), this.getView());
		for (int entryIndex = 0; entryIndex < dimList.size(); entryIndex++) {
			List<DimensionModel> dimModelList = dimList.get(entryIndex);
			for (DimensionModel dimModel : dimModelList) {
				String dimNumber = dimModel.getDim();
				// View ids are stored per dimension and per row index, keyed as dimNumber +
				// separator + entryIndex; for example, dimension Entity on row 1 is looked up
				// under Entity, the separator, then 1.
				Long viewId = dimensionViews.getLong(dimNumber + AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + entryIndex);
				List<TextEditSelectItem> selectItems = AnalysisCanvasUserSelHelper.dimensionToText(modelCache, dimModel, viewId);
				TableHelper.cacheRowColVo(entryKey, entryIndex, dimNumber, viewId, selectItems, this.getView());

				StringBuilder sb = AnalysisCanvasUserSelHelper.buildDimMembersName(selectItems, modelCache, dimNumber, viewId);
				String fieldKey = "rowentry".equals(entryKey) ?
						this.getRowFieldKey(dimNumber) : this.getColFieldKey(dimNumber);
				// The built text ends with a comma, which is dropped. For example "A,B," becomes
				// "A,B" and "A," becomes "A". Text without a comma past position 0 is stored as an
				// empty string.
				dataModel.setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", entryIndex);
				fieldKeys.add(fieldKey);
			}
		}
		getView().setVisible(true, fieldKeys.toArray(new String[0]));
		this.getView().updateView(entryKey);
	}

	@Override
	public Long getModelId() {
		return AnalysisCanvasPluginHelper.getModelId(this.getView());
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		// Field keys split into "dimmember", the row or column flag, and the lower-cased dimension
		// number. The flag picks the grid and the number is mapped back to the dimension's real
		// number.
		if (ctrlKey.startsWith("dimmember")) {//点击文本框弹出F7
			String[] split = ctrlKey.split(AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR);
			String fieldFlag = split[1];
			String fieldNumber = split[2];

			String dimNumber = this.getDimNumberByField(fieldNumber);
			this.openDimSelect(dimNumber, fieldFlag.equals(F_ROW_FLAG) ? "rowentry" : "colentry");
		} else if (BTN_ROW_COPY.equals(ctrlKey)) {
			this.copyEntryRow("rowentry");
		} else if (BTN_COL_COPY.equals(ctrlKey)) {
			this.copyEntryRow("colentry");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String ctrlKey = e.getProperty().getName();
		// When a member cell is cleared, that dimension's entry is removed from the cached object
		// of the current row, so reopening the selector does not restore the old selection. This
		// relies on the current row index being the row that was edited.
		if (ctrlKey.startsWith("dimmember")) {
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newVal)) {
				String[] split = ctrlKey.split(AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR);
				String fieldFlag = split[1];
				String fieldNumber = split[2];
				String dimNumber = this.getDimNumberByField(fieldNumber);
				String entryKey = fieldFlag.equals(F_ROW_FLAG) ? "rowentry" : "colentry";
				int currEntryRow = this.getCurrEntryRow(entryKey);
				JSONArray rowColVoCache = TableHelper.getRowColVoCache(entryKey, this.getView());
				JSONObject jsonObject = rowColVoCache.getJSONObject(currEntryRow);
				jsonObject.remove(dimNumber);
				TableHelper.cacheRowColVo(entryKey, rowColVoCache, this.getView());
			}
		}
	}

	/**
	 * Field keys hold lower-cased dimension numbers, so the lookup compares ignoring case and
	 * returns the dimension's own spelling. An empty string means no dimension of the cached
	 * dataset matched.
	 */
	private String getDimNumberByField(String fieldNumber) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
		List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
		for (Dimension dimension : dimensionList) {
			if (dimension.getNumber().equalsIgnoreCase(fieldNumber))
				return dimension.getNumber();
		}
		return "";
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (CLOSE_CALLBACK_MEMBER_ROW.equals(actionId) || CLOSE_CALLBACK_MEMBER_COL.equals(actionId)) {
			this.cacheSelectedDim(actionId, evt);
		}
	}

	/**
	 * Handles the member selector's reply. A null return (e.g. the dialog closed without choosing)
	 * changes nothing. Otherwise the helper fills sb with the display text and selectItemList with
	 * the items, and returns the dimension number and view id.
	 */
	private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
		if (evt.getReturnData() == null)
			return;

		StringBuilder sb = new StringBuilder();
		List<TextEditSelectItem> selectItemList = new ArrayList<>();
		Pair<String, Long> pair = AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, selectItemList, evt,
				"dimension_view", this.getView());
		String dimNumber = pair.getLeft();
		Long viewId = pair.getRight();

		String entryKey;
		String fieldKey;
		int currEntryIndex;
		IDataModel dataModel;
		if (CLOSE_CALLBACK_MEMBER_ROW.equals(actionId)) {
			entryKey = "rowentry";
			fieldKey = this.getRowFieldKey(dimNumber);
			currEntryIndex = this.getCurrEntryRow("rowentry");
			dataModel = this.<Control>getControl("rowentry").getModel();
		} else if (CLOSE_CALLBACK_MEMBER_COL.equals(actionId)) {
			entryKey = "colentry";
			fieldKey = this.getColFieldKey(dimNumber);
			currEntryIndex = this.getCurrEntryRow("colentry");
			dataModel = this.<Control>getControl("colentry").getModel();
		} else {
			return;
		}

		// The same trailing-comma trimming as in setEntryData is applied. The value and the cache
		// entry both go to the grid's current row, which is the row whose cell opened the
		// selector.
		dataModel.setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", currEntryIndex);
		TableHelper.cacheRowColVo(entryKey, currEntryIndex, dimNumber, viewId, selectItemList, this.getView());
		this.getView().updateView(entryKey);
	}

	private int getCurrEntryRow(String entryKey) {
		return this.getModel().getEntryCurrentRowIndex(entryKey);
	}

	/**
	 * Opens the member range selector for one dimension of the current row. Members are always
	 * filtered by model; Account members are further limited to the dataset, and Metric members to
	 * currency, non-monetary and rate data types.
	 */
	private void openDimSelect(String dimNumber, String entryKey) {
		Long modelId = this.getModelId();
		Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(new QFilter("model", "=", modelId));
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber))
			qFilters.add(new QFilter("dataset", "=", dataSetId));
		else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber))
			qFilters.add(new QFilter("datatype", "in",
					Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(),
							MetricDataTypeEnum.RATE.getIndex())));

		int currEntryRow = getCurrEntryRow(entryKey);
		long viewId = 0L;
		String selectItemStr = "";
		// A selection cached earlier for this row and dimension is passed back as the view id and
		// serialized items, so the dialog reopens on the previous choice. Without one, the view id
		// stays 0 and the selection string stays empty.
		TableHelper.RowColVo rowColVo = TableHelper.getRowColVo(entryKey, currEntryRow, dimNumber, this.getView());
		if (rowColVo != null) {
			viewId = IDUtils.toLong(rowColVo.viewId);
			selectItemStr = JSON.toJSONString(rowColVo.selectItemList);
		}

		String callback = "rowentry".equals(entryKey) ? CLOSE_CALLBACK_MEMBER_ROW : CLOSE_CALLBACK_MEMBER_COL;
		// Column selections default to the ONLY range, while row selections pass null and leave
		// the range to the selector.
		RangeEnum defaultRange = "rowentry".equals(entryKey) ? null : RangeEnum.ONLY;

		AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters,
				selectItemStr, this.getView(), this, defaultRange);
	}

	/**
	 * Copies the selected rows to the end of the grid and then copies each field value and cache
	 * entry to its new position. Without a selection, a tip is shown and nothing is copied.
	 */
	private void copyEntryRow(String entryKey) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "AnalysisCanvasTable2ConfigPlugin_3", "epm-eb-formplugin"));
			return;
		}

		IDataModel dataModel = entryGrid.getModel();
		// The row count before copying is the index of the first copy. For example, with 3 rows
		// and rows 0 and 2 selected, the copies are expected at indexes 3 and 4, in selection
		// order.
		int start = dataModel.getEntryRowCount(entryKey);
		dataModel.copyEntryRow(entryKey, selectRows, true);

		EntryProp entityProp = (EntryProp) dataModel.getProperty(entryKey);
		EntryType entryType = (EntryType) entityProp.getDynamicCollectionItemPropertyType();
		Map<String, IDataEntityProperty> entityFields = entryType.getFields();
		for (int i = 0; i < selectRows.length; i++) {
			int oldRowIndex = selectRows[i];
			int newRowIndex = start + i;
			for (Map.Entry<String, IDataEntityProperty> fieldEntry : entityFields.entrySet()) {
				String fieldKey = fieldEntry.getKey();
				// Every field of the entry is assumed to follow the dimmember key pattern, since
				// split[2] is read as the dimension number.
				String[] split = fieldKey.split(AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR);
				String fieldNumber = split[2];
				String dimNumber = this.getDimNumberByField(fieldNumber);

				dataModel.setValue(fieldKey, dataModel.getValue(fieldKey, oldRowIndex), newRowIndex);

				TableHelper.RowColVo rowColVo = TableHelper.getRowColVo(entryKey, oldRowIndex, dimNumber, this.getView());
				// Only dimensions with a cached selection on the source row are copied. The others
				// keep whatever cache state the new row was given when it was added.
				if (rowColVo != null)
					TableHelper.cacheRowColVo(entryKey, newRowIndex, dimNumber, rowColVo.viewId,
							rowColVo.selectItemList, this.getView());
			}
		}
	}


	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryKey = e.getEntryProp().getName();
		this.addCacheRowColVo(entryKey);
	}

	/**
	 * Appends an empty object so the cache keeps one slot per grid row, in the same order as the
	 * rows.
	 */
	private void addCacheRowColVo(String entryKey) {
		JSONArray dimVoCache = TableHelper.getRowColVoCache(entryKey, this.getView());
		dimVoCache.add(new JSONObject());
		TableHelper.cacheRowColVo(entryKey, dimVoCache, this.getView());
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryKey = e.getEntryProp().getName();
		JSONArray dimVoCache = TableHelper.getRowColVoCache(entryKey, this.getView());
		// remove from the highest index so earlier removals don't shift later ones
		int[] rowIndexs = e.getRowIndexs().clone();
		Arrays.sort(rowIndexs);
		for (int i = rowIndexs.length - 1; i >= 0; i--)
			dimVoCache.remove(rowIndexs[i]);
		TableHelper.cacheRowColVo(entryKey, dimVoCache, this.getView());
	}

	@Override
	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryUp(e);
		String entryKey = e.getEntryProp().getName();
		int[] rowIndexs = e.getRowIndexs();
		// Each moved index is taken out of the cache and put back one place earlier, mirroring the
		// grid. For example, moving index 2 up turns [a, b, c] into [a, c, b].
		for (int rowIndex : rowIndexs) {
			JSONArray dimVoCache = TableHelper.getRowColVoCache(entryKey, this.getView());
			Object obj = dimVoCache.remove(rowIndex);
			dimVoCache.add(rowIndex - 1, obj);
			TableHelper.cacheRowColVo(entryKey, dimVoCache, this.getView());
		}
	}

	@Override
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryDown(e);
		String entryKey = e.getEntryProp().getName();
		int[] rowIndexs = e.getRowIndexs().clone();
		Arrays.sort(rowIndexs);
		// Each index is moved one place toward the end, starting from the highest index, so that
		// a row already moved is not moved again.
		for (int i = rowIndexs.length - 1; i >= 0; i--) {
			int rowIndex = rowIndexs[i];
			JSONArray dimVoCache = TableHelper.getRowColVoCache(entryKey, this.getView());
			Object obj = dimVoCache.remove(rowIndex);
			// Example: moving rows 0 and 1 down in [a, b, c] first moves b to give [a, c, b], then
			// moves a to give [c, a, b], which keeps a and b in their original order.
			dimVoCache.add(rowIndex + 1, obj);
			TableHelper.cacheRowColVo(entryKey, dimVoCache, this.getView());
		}
	}

	/**
	 * Handles page messages. Only "rowColChange" is acted on: its first parameter object carries
	 * rowDim and colDim arrays of dimension numbers, which decide the columns shown.
	 */
	public void dealMsg(CommandParam cmd) {
		if ("rowColChange".equals(cmd.getOperation())) {
			JSONObject paramObj = (JSONObject) cmd.getParam().get(0);
			JSONArray rowDimList = paramObj.getJSONArray("rowDim");
			JSONArray colDimList = paramObj.getJSONArray("colDim");
			this.setRowColDimVisible(rowDimList, colDimList);
		}
	}

	/**
	 * Hides every dimension field in both grids and then shows only the listed dimensions. An
	 * empty grid gets one blank row with a matching empty cache slot, so the cache and the rows
	 * stay aligned from the start.
	 */
	private void setRowColDimVisible(List<Object> rowDimList, List<Object> colDimList) {
		long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		List<String> rowDimNumList = new ArrayList<>(dimensionList.size());
		List<String> colDimNumList = new ArrayList<>(dimensionList.size());
		for (Dimension dim : dimensionList) {
			rowDimNumList.add(this.getRowFieldKey(dim.getNumber()));
			colDimNumList.add(this.getColFieldKey(dim.getNumber()));
		}

		EntryGrid rowDimEntry = (EntryGrid) this.getControl("rowentry");
		EntryGrid colDimEntry = (EntryGrid) this.getControl("colentry");
		rowDimEntry.getView().setVisible(false, rowDimNumList.toArray(new String[0]));
		colDimEntry.getView().setVisible(false, colDimNumList.toArray(new String[0]));
		rowDimEntry.getView().setVisible(true, rowDimList.stream()
				.map(dimNum -> this.getRowFieldKey(dimNum.toString())).toArray(String[]::new));
		colDimEntry.getView().setVisible(true, colDimList.stream()
				.map(dimNum -> this.getColFieldKey(dimNum.toString())).toArray(String[]::new));

		if (rowDimEntry.getModel().getEntryRowCount("rowentry") == 0) {
			rowDimEntry.getModel().batchCreateNewEntryRow("rowentry", 1);
			this.addCacheRowColVo("rowentry");
		}
		if (colDimEntry.getModel().getEntryRowCount("colentry") == 0) {
			colDimEntry.getModel().batchCreateNewEntryRow("colentry", 1);
			this.addCacheRowColVo("colentry");
		}
	}

	/**
	 * Row field keys lower-case the dimension number with the default locale, so
	 * getDimNumberByField must compare ignoring case to map a key back to its dimension.
	 */
	private String getRowFieldKey(String dimNumber) {
		return "dimmember" + AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + F_ROW_FLAG
				+ AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + dimNumber.toLowerCase(Locale.getDefault());
	}

	/**
	 * Builds column field keys in the same form as row keys, differing only in the col flag.
	 */
	private String getColFieldKey(String dimNumber) {
		return "dimmember" + AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + F_COL_FLAG
				+ AnalysisCanvasTable2ConfigPlugin.F_SPLIT_CHAR + dimNumber.toLowerCase(Locale.getDefault());
	}

}
