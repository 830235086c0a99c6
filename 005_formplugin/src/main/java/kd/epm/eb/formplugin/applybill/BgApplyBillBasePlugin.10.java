package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.DimColumnObj;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.TemplateObj;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
		CellClickListener,
		TabSelectListener,
		BeforeF7SelectListener, RowClickEventListener,
		UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener,IApplyBill {
	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

	protected List<String> getCurEntryDimKeys() {
		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		EntryTemplateConfig templateConfig = entryTemplateConfig.get(getCurrentEntityKey());
		List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
		// Both plain and relation dimension columns count as row dimension keys.
		return entryColumns.stream().filter(e -> e instanceof DimensionColumn || e instanceof RelationDimensionColumn).map(e -> e.getKey()).collect(Collectors.toList());
	}

	private void handleViewRejectClick() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_billrejectloglist");
		Object spNumber = getModel().getValue("billnumber");
		formShowParameter.setCustomParam("spNumber", spNumber);
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setCustomParam("entryTemplateCfg", SerializationUtils.toJsonString(getEntryInfoFromFormParam()));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	private void openFormatSetForm() {
		Long templateId = getCurrentTemplate();
		List<FormatColumn> editableColumn = getEditableColumn();
		// Without a template for the current entry, the format dialog does not open.
		if (templateId != null) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "btn_formatset");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCustomParam("modelId", this.getModelId());
			formShowParameter.setCustomParam("templateId", templateId);
			formShowParameter.setCustomParam("editableColumn", SerializationUtils.toJsonString(editableColumn));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("eb_aptemplateformatset");
			this.getView().showForm(formShowParameter);
		}

	}

	/**
	 * 当前所有可编辑的列
	 */
	private List<FormatColumn> getEditableColumn() {
		List<FormatColumn> templateColumns = new ArrayList<>(16);

		BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();

		if (templateColumnInfo != null) {
			Map<String, EntryTemplateConfig> columnEntryConfig = templateColumnInfo.getEntryTemplateConfig();

			// The current entity key must have an entry in the template config, or this
			// dereference fails.
			List<BaseColumn> entryColumns = columnEntryConfig.get(this.getCurrentEntityKey()).getEntryColumns();

            if (entryColumns != null && entryColumns.size() > 0) {
                entryColumns.forEach(c -> {
                    // Only base-visible columns are offered; the visible flag passed on is the
                    // user's custom visibility.
                    if (c.isBaseVisible()) {
                        FormatColumn column = new FormatColumn();
                        column.setKey(c.getKey());
                        column.setTitle(c.getTitle());
                        column.setVisible(c.isCustomVisible());
                        column.setFreeze(c.isFreeze());
						// Companion "_text" columns are excluded from the format settings.
						if (!c.getKey().endsWith("_text")) {
							templateColumns.add(column);
						}
					}
                    });
            }
		}
		return templateColumns;
	}

	private Long getCurrentTemplate() {
		Long templateId = null;
		Map<String, Long> templateIds = this.getTemplateIds();
		if (templateIds != null) {
			templateId = templateIds.get(getCurrentEntityKey());
		}
		return templateId;
	}

	/**
	 * 关闭的时候重置统计单据的数据状态,取消保存提示
	 */
	private void handleClose() {
		// Statistics bills are marked unchanged so that closing them does not raise a save prompt.
		if (isAuditStatisticsBill() || isApplyStatisticsBill()) {
			this.getModel().setDataChanged(false);
		}
	}

	protected void afterSubmit() {
		BillFieldStatus status = new BillFieldStatus();
		updateStatusForSubmit(status);
		this.handleFieldUpdate(status);
		// The dirty flag is cleared after the field updates, so the submitted bill does not ask to
		// be saved.
		this.getModel().setDataChanged(false);
	}

	/**
	 * The key lists here must mirror updateStatusForUnSubmit so that unsubmitting restores exactly
	 * what submitting hid or disabled.
	 */
	protected void updateStatusForSubmit(BillFieldStatus status) {
		status.addHideKeys(new String[]{"submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport"});
		status.addShowKeys(new String[]{"unsubmit"});
		status.addDisableKeys(new String[]{"applydate", "datetimefield", "proposer", "attachmentpanelap"});
		status.addDisableKeys(ApplyBillConstant.entry_entryentity);
		status.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
		batchSetItemVisable(false, status);
	}

	protected void updateStatusForUnSubmit(BillFieldStatus status) {
		status.addShowKeys(new String[]{"submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport"});
		status.addHideKeys(new String[]{"unsubmit"});
		status.addEnableKeys(new String[]{"applydate", "datetimefield", "proposer", "attachmentpanelap"});
		status.addEnableKeys(ApplyBillConstant.entry_entryentity);
		status.addEnableKeys(ApplyBillConstant.entry_bizentryentity);
		batchSetItemVisable(true, status);

	}

	protected void afterUnSumbit() {
		BillFieldStatus status = new BillFieldStatus();
		updateStatusForUnSubmit(status);
		this.handleFieldUpdate(status);
		// Rows are reloaded after unsubmitting so the entry grid shows the stored data again in
		// editable state.
		this.reloadEntityData();
	}

	/**
	 * 审批时使用(金额乘上单位)
	 */
	protected void updateAuditRecord(Set<String> currencyColumnKeys, Map<Long, Map<String, Object>> entityAllChangeVals, BigDecimal unit) {
		if (entityAllChangeVals == null) {
			return;
		}
		// Values are multiplied in place in the caller's maps. Null and non-BigDecimal values are
		// left as they are, for example 12.5 with a unit of 10000 becomes 125000.
		for (Map<String, Object> changeVal : entityAllChangeVals.values()) {
			for (String key : currencyColumnKeys) {
				Object val = changeVal.get(key);
				if (val instanceof BigDecimal) {
					val = ((BigDecimal) val).multiply(unit);
					changeVal.put(key, val);
				}
			}
		}
	}


	private void handleOpenStatsForm() {
		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		Map<TemplateObj, List<DimColumnObj>> allDimColumnObj = new HashMap<>(16);
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		String currentEntityKey = getCurrentEntityKey();

		// This is a subclass hook. A non-empty message blocks the dialog and is shown as a tip;
		// the base class always returns null.
		String checkResult = checkOpenStatsForm();
		if (StringUtils.isNotEmpty(checkResult)) {
			getView().showTipNotification(checkResult);
			return;
		}

		entryTemplateConfig.forEach((entryKey, tempConfig) -> {
			// Only the current entry's template is offered for statistics, even though every
			// template is iterated.
			if (entryKey.equals(currentEntityKey)) {
				List<String> dimKeysList = tempConfig.getDimKeysList();
				List<DimColumnObj> dimColumnObjList = new ArrayList<>(16);
				List<String> notTreeDimKeys = tempConfig.getNotTreeDimKeys();
				// dimKeysList and getRowDimNums are parallel lists: the column key and dimension
				// number at the same index belong together.
				for (int count = 0; count < dimKeysList.size(); count++) {
					String dimNum = (String) tempConfig.getRowDimNums().get(count);
					String columnKey = dimKeysList.get(count);
					Dimension dimension = modelCacheHelper.getDimension(dimNum);
					// The last argument marks the dimension as tree-shaped unless its column is
					// listed in getNotTreeDimKeys.
					DimColumnObj dimColumnObj = new DimColumnObj(null, columnKey, dimNum, dimension.getName(), !notTreeDimKeys.contains(columnKey));
					dimColumnObjList.add(dimColumnObj);
				}
				TemplateObj tempInfo = new TemplateObj(entryKey, tempConfig.getTemplateID(), tempConfig.getNumber(), tempConfig.getName());
				allDimColumnObj.put(tempInfo, dimColumnObjList);
			}
		});

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_selectstatdim");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The selection form returns this same map with the selected flags set, and openStatsForm
		// decodes it.
		formShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(allDimColumnObj));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "openStatsForm"));
		getView().showForm(formShowParameter);

	}

	protected String checkOpenStatsForm() {
		return null;
	}

	private void openStatsForm(Object returnData) {
		// When the dialog returns no data, nothing is opened.
		if (returnData == null) {
			return;
		}
		String billNumber = (String) getValue("billnumber", null);
		BaseShowParameter baseShowParameter = getStatsShowParameter();
		// In the base class this hook returns null, so statistics open only in subclasses that
		// supply a show parameter.
		if (baseShowParameter == null) {
			return;
		}
		Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = (Map<TemplateObj, List<DimColumnObj>>) SerializationUtils.deSerializeFromBase64((String) returnData);

		baseShowParameter.setCustomParam("billId", getModel().getValue("id"));

		// Selections are keyed by template id, so two templates sharing an id keep only the last
		// one's columns.
		Map<Long, Set<String>> statsDimColumnSet = new HashMap<>(allDimColumnInfo.size());
		allDimColumnInfo.forEach((tempInfo, dimColumnInfo) -> {
			Set<String> statDimColumns = dimColumnInfo.stream().filter(column -> column.isSelected()).map(column -> column.getColumnKey()).collect(Collectors.toSet());
			statsDimColumnSet.put(tempInfo.getTemplateId(), statDimColumns);
		});
		baseShowParameter.setCustomParam("memberShowType", getMemberShowType().getValue());
		baseShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(statsDimColumnSet));
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.VIEW);
		baseShowParameter.setCaption(ResManager.loadKDString("分项统计", "BgApplyBillBasePlugin_14", "epm-eb-formplugin", new Object[0]));
		baseShowParameter.setCustomParam("schemeId", getReportSchemeId());
		getView().showForm(baseShowParameter);

	}


	protected BaseShowParameter getStatsShowParameter() {
		return null;
	}

	protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {

		// 从数据查询到的分录行数据数据
		Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			List<Object[]> entityData = dataFromDB.get(entityKey);
			// Business-plan entries and entries with no loaded rows are skipped, so their rows
			// keep whatever values were read from the database.
			if (entityKey.startsWith("bizentryentity") || entityData == null || entityData.isEmpty()) {
				continue;
			}

			// 所有列
			List<BaseColumn> measureCols = new ArrayList<>(16);
			List<BaseColumn> dimensionCols = new ArrayList<>(16);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

			// 筛选列
			List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
			// Companion "_text" columns are dropped before columns are split into dimensions and
			// measures.
			List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text"))
					.collect(Collectors.toList());
			for (BaseColumn column : columns) {
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension) {
					dimensionCols.add(column);
				} else if (column.getType() == ColumnEnum.Measure) {
					measureCols.add(column);
				}
			}

			// 列key-col index
			Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
			// 列key-所有列维度成员
			Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, modelCacheHelper, true);
			// 行维度key-col index
			Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
			// This maps each dimension number to the column holding its member id. If two row
			// columns resolve to the same dimension number, the later column replaces the earlier
			// one.
			dimensionCols.forEach(e -> {
				Integer previousIndex = rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper),
						columnIndexes.get(e.getKey()));

			});
			// 行号-->row维度key-行维度成员
			Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
			for (int i = 0; i < entityData.size(); i++) {
				Object[] data = entityData.get(i);
				// 第4列为行数据类型
				String dataType = (String) data[3];
				// Only detail rows are filled from OLAP. Other row types get no entry in
				// allRowDimMembers and keep their loaded measure values.
				if (!EntityRowDataType.isDetailData(dataType)) {
					continue;
				}
				Map<String, String> rowMemMap = new HashMap<>(16);
				rowDimColumnIndex.forEach((key, value) -> {
					Object memberId = data[value];
					// A member id the cache cannot resolve is left out of this row's map, so that
					// dimension is absent from the row's lookup key.
					Member member = modelCacheHelper.getMember(key, IDUtils.toLong(memberId));
					if (member != null) {
						rowMemMap.put(key, member.getNumber());
					}
				});
				// The key is the position in entityData; the write-back below relies on it to find
				// the same array.
				allRowDimMembers.put(i, rowMemMap);

			}

			// 模板影藏维度
			Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
			Map<String, Set<String>> dimGroups = new HashMap<>(16);
			// 所有维度
			BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
			allRowDimMembers.values()
					.forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
			allColDimMembers.values()
					.forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
			// 非作用域维度默认成员
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(entryConfig.getDatasetId()));
			// With no measure columns or no detail rows there is nothing to query, so this entry
			// is skipped before any OLAP call.
			if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
				continue;
			}
			// Defaults are derived only from the first column's and the first row's members. This
			// assumes every row and every column cover the same set of dimensions.
			Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList,
					hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
			BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);


			Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, this.getModelId(),
					entryConfig.getDatasetId(), dimGroups);
			Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
			allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
				// 获取行数据
				Object[] data = entityData.get(rowIndex);
				// 获取每一维度成员
				Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
				dimGroup.putAll(rowDimMembNums);

				allColDimMembers.forEach((key, value) -> {
					// The merge order is hidden, then row, then column, then default members. Each
					// later map overrides the earlier ones for any dimension it also contains.
					Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
					dimGroup_tmp.putAll(value);
					dimGroup_tmp.putAll(defaultMembers);
					MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
					Object cellValue = membersKeyObjectMap.get(membersKey);
					// A cell with no stored OLAP value takes the default defined on its measure
					// column.
					if (cellValue == null) {
						BaseColumn defaultColumn = columnMap.get(key);
						cellValue = setDefaultData(cellValue, defaultColumn);
					}
					// This writes into the arrays inside dataFromDB, so the caller sees the
					// replaced values without any return value.
					data[columnIndexes.get(key)] = cellValue;
				});

			});
			log.info("rowCount:" + getBillNumber() + ":" + entryConfig.getNumber() + ":" + entityData.size());
		}

	}

	protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
		return null;
	}

	protected Set<Long> getSelAppBillIds() {
		// This returns null, not an empty set, when the cached filter is absent or empty.
		if (getPageCache().get("selBillAfterFilter") != null
				&& !getPageCache().get("selBillAfterFilter").isEmpty()) {
			return SerializationUtils.fromJsonString(
					getPageCache().get("selBillAfterFilter"),
					Set.class);
		}
		return null;
	}

	/**
	 * 关闭之前重置统计单据的数据状态
	 *
	 * @param e BeforeClosedEvent
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		handleClose();
	}

	protected void setColumnStatus(BillFieldStatus fieldStatus) {

	}

	protected void setEntityDisable(BillFieldStatus fieldStatus) {
		fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
	}

	/**
	 * 切换实体分录页签时更新金额单位和业务分录显示
	 *
	 * @param tabevn
	 */
	@Override
	public void tabSelected(TabSelectEvent tabevn) {
		String tabKey = tabevn.getTabKey();
		if (tabKey.startsWith("tabentryentity")) {
			// "tabentryentity3" becomes "entryentity3". Tabs without this prefix do not change the
			// unit or the business entry display.
			String entityKey = tabKey.replace("tabentryentity", "entryentity");
			afterMainEntityTabChange(entityKey);
		}

	}

	private void updateUnitShow(String mainEntryKey) {
		EntryTemplateConfig tempConfig = this.getTempConfig(mainEntryKey);
		this.getModel().setValue("moneyunit", tempConfig.getUnit());
	}

	private void updateBizEntryShow(String mainEntryKey) {
		boolean needShowBizPlanColumn = needShowBizPlanColumn(getEntryInfoFromFormParam().getEntryTemplateConfig(),
				mainEntryKey);
		if (!needShowBizPlanColumn) {
			setAdvconapVisible(false);
			return;
		}
		// The business tab index is taken from the digits after "entryentity", so "entryentity2"
		// gives 2. The key must end in a number, or parseInt throws.
		int showBizTab = Integer.parseInt(mainEntryKey.replace("entryentity", ""));
		setVisibleForBizEntry(showBizTab);
		this.setAdvconapVisible(true);
	}

	protected void afterMainEntityTabChange(String entityKey) {
		updateUnitShow(entityKey);
		updateBizEntryShow(entityKey);
	}


	protected void updateRowsRelationValues(List<Integer> rowIndexs, EntryTemplateConfig entryTemplateConfig) {

		List<BaseColumn> columns = entryTemplateConfig.getEntryColumns();
		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		Set<String> aggKeys = entryTemplateConfig.getAggKeys();
		// Columns listed as aggregation keys are excluded, so they are never recalculated row by
		// row.
		List<BaseColumn> formulaColumns = columns.stream().filter(c ->
				(c instanceof CalculateColumn || c instanceof NumberColumn) && !aggKeys.contains(c.getKey())).collect(Collectors.toList());
		if (!formulaColumns.isEmpty()) {
			for (Integer integer : rowIndexs) {
				int index = integer;
				setOneEntryNeedUpdatedColumnValue(formulaColumns, index, unitData, currencyColumnKeys);
			}
		}
	}

	/**
	 * 更新需要计算的列
	 *
	 * @param rowindex 行号
	 */
	private void setOneEntryNeedUpdatedColumnValue(List<BaseColumn> columns, int rowindex, BigDecimal unitData, Set<String> currencyKeys) {
		for (BaseColumn column : columns) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			String formula = null;
			switch (type) {
				case Cal: {
					CalculateColumn calcColumn = (CalculateColumn) column;
					formula = calcColumn.getFormula();
					break;
				}
				case NumberC: {
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				}
				default: {
					break;
				}
			}
			// Only Cal and NumberC columns carry a formula. Columns with an empty formula are left
			// unchanged.
			if (StringUtils.isEmpty(formula)) {
				continue;
			}

			try {
				Iexpression exp = ExpressionParseHelper.parse(formula);
				ExpressionContext context = new ExpressionContext(rowindex, getView(), getModel());
				context.setUnitData(unitData);
				context.setCurrencyColumnKeys(currencyKeys);
				exp.setContext(context);
				BigDecimal calculate = exp.calculate();
				// The formula is evaluated with unitData in its context, and currency results are
				// then scaled back to the display unit. For example, 1250000 with a unit of 10000
				// is stored as 125.
				if (currencyKeys.contains(key)) {
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate, column.getTitle());
				this.getModel().setValue(key, calculate, rowindex);

			} catch (Exception e1) {
				log.error(e1);
				throw new KDBizException(e1.getMessage());
			}
		}
	}

	/**
	 *
	 * @param entryInfoFromFormParam 模板信息
	 * @param billDataFromDB         数据库查询并合并的数据
	 */
	private void updateCalculateData(BgApplyENtryInfo entryInfoFromFormParam, Map<String, List<Object[]>> billDataFromDB) {

		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
			String entityKey = templateConfigEntry.getKey();
			EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
			// Only main entries are recalculated; business entries are skipped.
			if (!isMainEntry(entityKey)) {
				continue;
			}
			updateCalculateData(billDataFromDB.get(entityKey), templateConfig, false);
		}

	}

}
