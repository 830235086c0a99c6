package kd.epm.eb.budget.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.accountmember.MetricTypeEnum;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("unchecked")
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab
, BeforeF7SelectListener {

	private boolean unnum = false;
	private boolean overlimit = false;
	private int upCellTipCount = 0;

	private boolean isCacheSpreadModel = false;

	/**
	 * Non-EPM pages and unparsable cache content both yield an empty map.
	 */
	private Map<String, String> getEbAllPageAndViewPointDimNums() {
		if (!isEPM()) {
			return new HashMap<>();
		}
		String ebAllPageAndViewPointDimNums = this.getPageCache().get("ebAllPageAndViewPointDimNumbers");
		if (StringUtils.isNotEmpty(ebAllPageAndViewPointDimNums)) {
			try {
				return (Map<String, String>) SerializationUtils.fromJsonString(ebAllPageAndViewPointDimNums, HashMap.class);
			} catch (Exception e) {
				return new HashMap<>();
			}
		}
		return new HashMap();
	}

	private void setCellDisplayPercent(Cell... cell) {
		setCellDisplayStyle(SpreadProperties.SetCellStyleMethod.FORMAT.k(),
				"0.00%",
				cell);
	}

	private void setCellDisplayStyle(String styleKey, String styleValue, Cell[] cell) {
		if (cell == null || cell.length == 0) {
			return;
		}
		Map<String, Object> styleMap = new HashMap<>(1);
		Map<String, Object> features = new HashMap<>(2);
		if (StringUtils.isNotEmpty(styleKey) && StringUtils.isNotEmpty(styleValue)) {
			styleMap.put(styleKey,
					styleValue);
		}


		// Alignment is always added. For the common-cell call this entry replaces the "2" passed
		// as styleValue with the integer 2.
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),
				2);

		List<Map<String, Object>> rangeList = new ArrayList<>(cell.length);
		for (Cell cell1 : cell) {
			Map<String, Object> rangeMap = new HashMap<>(4);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(),
					cell1.getRow());
			rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(),
					cell1.getCol());
			// Each range covers exactly one cell (row count 1, column count 1).
			rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(),
					1);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(),
					1);
			rangeList.add(rangeMap);
		}
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(),
				rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(),
				styleMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(),
				"report",
				Lists.newArrayList(
						features));
	}

	private boolean isEbCellDimContainPercentOrNotCurrency(Cell cell) {
		// The non-short-circuit | evaluates both sides, so the metric type is looked up twice and
		// each lookup may reload the metric map.
		return isEbCellDimContainNotCurrency(cell)
				|
				isEbCellDimContainPercentMetric(cell);
	}

	private boolean isEbCellDimContainPercentMetric(Cell cell) {
		MetricTypeEnum cellMetricType = getCellMetricDataType(cell);
		if (cellMetricType == null) {
			return false;
		}
		return cellMetricType == MetricTypeEnum.Percent;
	}

	private boolean isEbCellDimContainNotCurrency(Cell cell) {
		MetricTypeEnum cellMetricType = getCellMetricDataType(cell);
		if (cellMetricType == null) {
			return false;
		}
		return cellMetricType == MetricTypeEnum.NotCurrency;
	}

	private void handleEbCellValueUpdate(Cell cell) {
		// Order matters: percent or non-currency values are divided by 10^unit first, then formula
		// cells are multiplied back. A formula cell of either type therefore ends with its
		// original value.
		ebSetCellValueNotChange(cell);
		ebFormRuleMultiUnit(cell);
	}

	private void ebFormRuleMultiUnit(Cell cell) {
		if (!isEPM()) {
			return;
		}
		if (cell.hasFormula()) {
			int reportUnitInfo = getReportUnitInfo();
			Variant value = cell.getVariant();
			// Formula results are scaled back up by 10^unit, e.g. 1.5 with unit 4 becomes 15000.
			BigDecimal newVal = value.toBigDecimal().multiply(BigDecimal.TEN.pow(reportUnitInfo));
			cell.setValue(newVal);
			cacheSpreadModel();
		}
	}

	private void ebSetCellValueNotChange(Cell cell) {
		if (!isEPM()) {
			return;
		}
		if (!isEbCellDimContainPercentOrNotCurrency(cell)) {
			return;
		}
		int unit = getReportUnitInfo();

		Variant value = cell.getVariant();
		if (value.getValue() == null || !(value.getValue() instanceof BigDecimal)) {
			return;
		}
		// BigDecimal.divide without a scale is exact here because dividing by a power of ten
		// always terminates, e.g. 12345 with unit 2 gives 123.45. A negative unit would make pow
		// throw ArithmeticException.
		BigDecimal newVal = value.toBigDecimal().divide(BigDecimal.TEN.pow(unit));
		cell.setValue(newVal);

		cacheSpreadModel();
	}


	private void initMetricMap() {
		if (!isEPM()) {
			return;
		}
		List<String> metricMemberList = getMetricMemberList();
		if (metricMemberList.isEmpty()) {
			return;
		}
		Map<String, String> cachedSpreadModelAllFilterDimNumbers = getEbAllPageAndViewPointDimNums();
		String globalMetricNum = cachedSpreadModelAllFilterDimNumbers.get(SysDimensionEnum.Metric.getNumber());
		JSONObject percentMetricMap = new JSONObject();
		QFilter modelQf = new QFilter("model", "=", getModelId());
		QFilter numQf = new QFilter("number", "in", metricMemberList.toArray());
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(),
				SysDimensionEnum.Metric.getMemberTreemodel(),
				"number,datatype,model",
				new QFilter[]{modelQf, numQf},
				"");
		for (Row row : dataSet) {
			// When the page-level metric matches a row, only its datatype is stored and the method
			// returns, so metricMap keeps its earlier content. Rows read before the match are
			// dropped.
			if (StringUtils.isNotEmpty(globalMetricNum) && globalMetricNum.equals(row.getString("number"))) {
				this.getPageCache().put("globalPercentMetricDataType", row.getString("datatype"));
				return;
			}
			percentMetricMap.put(row.getString("number"), row.get("datatype"));
		}
		this.getPageCache().put("metricMap", SerializationUtils.toJsonString(percentMetricMap));
		// Clearing the global type makes getCellMetricDataType fall back to the per-cell metric
		// lookup.
		this.getPageCache().put("globalPercentMetricDataType", null);
	}

	private MetricTypeEnum getCellMetricDataType(Cell cell) {
		// A page-level metric type overrides whatever metric the cell itself carries.
		String globalPercentMetricDataType = getPageCache().get("globalPercentMetricDataType");
		if (!StringUtils.isEmpty(globalPercentMetricDataType)) {
			return MetricTypeEnum.getMetricTypeByDataType(globalPercentMetricDataType);
		}
		Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
		String metricMemberNum = memberFromUserObjectDimNumbers.get(SysDimensionEnum.Metric.getNumber());
		if (StringUtils.isEmpty(metricMemberNum)) {
			return null;
		}

		String metricDatatype = getMetricMap().get(metricMemberNum);
		if (metricDatatype != null) {
			return MetricTypeEnum.getMetricTypeByDataType(metricDatatype);
		}
		// On a cache miss the member list and map are rebuilt once and the lookup retried. Null
		// means the metric is still unknown.
		initMetricMemberList();
		initMetricMap();
		metricDatatype = getMetricMap().get(metricMemberNum);
		if (metricDatatype != null) {
			return MetricTypeEnum.getMetricTypeByDataType(metricDatatype);
		}
		return null;
	}

	private void ebHandleUpdateValueBeforeEvent(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		// Outside MSN templates, view mode counts each attempted edit and cancels it unless
		// isCsl() holds. The metric checks below still run.
		if (isView() && template.getTemplateType() != TemplateTypeEnum.MSN.getType()) {
			upCellTipCount++;
			if (!isCsl()) {
				e.setCancel(true);
			}
		}
		if (!cell.isMdDataDomain()) {
			return;
		}
		MetricTypeEnum cellMetricType = getCellMetricDataType(cell);
		if (cellMetricType == null) {
			getView().showTipNotification(ResManager.loadKDString("获取度量维度信息失败。"
					,"AbstractMultiReportPlugin_108"
					,"epm-eb-budget"
					,new Object[]{}));
			return;
		}
		Variant val = new Variant(e.getParam());

		// Blank or whitespace input clears the cell and cancels the update.
		if (val.isEmpty()|| val.toString().trim().isEmpty()) {
			cell.setValue(null);
			e.setCancel(true);
			return;
		}

		switch (cellMetricType) {
			case Currency:
			case NotCurrency:
			case Percent:
				if (val.isNull() || val.isNumber()) {
					if (!isPassValue(e)) {
						e.setCancel(true);
						String message = ResManager.loadKDString("超过限制数值！",
								"AbstractMultiReportPlugin_7",
								"epm-eb-budget",
								new Object[0]);
						// The limit message is shown only while overlimit is false, so the first
						// offence is reported and later ones are suppressed.
						showMessage(message, e, !overlimit);
						overlimit = true;
					}
				} else {
					cell.setValue(null);
					e.setCancel(true);
					// Non-numeric input into a formula cell is cleared without a message.
					if (cell.hasFormula()) {
						break;
					}
					String message = ResManager.loadKDString("请填写数值!",
							"AbstractMultiReportPlugin_109",
							"epm-eb-budget",
							new Object[0]);
					// As with overlimit, the "enter a number" message is shown once per unnum
					// flag.
					showMessage(message, e, !unnum);
					unnum = true;
				}
				break;
			default:
		}
	}

	protected void ebUpdateCellStyleWhenInit() {
		if (!isEPM()) {
			return;
		}
		List<Cell> percentCells = new ArrayList<>();
		List<Cell> commondCells = new ArrayList<>();
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRowCount = effectiveSheet.getMaxRowCount();
		int maxColumnCount = effectiveSheet.getMaxColumnCount();
		for (int row = 0; row < maxRowCount; row++) {
			for (int col = 0; col < maxColumnCount; col++) {
				Cell cell = effectiveSheet.getCell(row, col);
				// Percent cells get the 0.00% format plus alignment. Other data cells get
				// alignment only, and non-data cells are left untouched.
				if (cell.isMdDataDomain() && isEbCellDimContainPercentMetric(cell)) {
					percentCells.add(cell);
				} else if (cell.isMdDataDomain()) {
					commondCells.add(cell);
				}
			}
		}
		if (!percentCells.isEmpty()) {
			setCellDisplayPercent(percentCells.toArray(new Cell[percentCells.size()]));
		}
		if (!commondCells.isEmpty()) {
			setCellDisplayStyle(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),
					"2", commondCells.toArray(new Cell[commondCells.size()]));
		}
	}

	@Override
	public void cacheSpreadModel() {
		cacheSpreadModel(this.getSpreadModel());
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		// The current spread model is stored, and the flag tells destory to persist the tab cache.
		isCacheSpreadModel = true;
		this.getCurrentTabModel().setSpreadModel(this.getSpreadModel());
	}

	@Override
	public void destory() {
		super.destory();
		// The tab cache is written only if something was cached since the last destory. The flag
		// is then reset.
		if (isCacheSpreadModel) {
			this.getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

	protected boolean isVarDimension(String dimension) {
		// dimension must not be null. A missing cache entry simply returns false.
		return dimension.equals(this.getPageCache().get("vardimension"));
	}

	public void clearTipCount() {
		upCellTipCount = 0;
	}

	// Adds the F7 filters for dimension members and keeps the period inside the template's time range after a year is picked.
	private void bindF7Listeners(String ctrlKey, OnGetControlArgs e, BasedataEdit f7) {

		f7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				// Unsaved changes block the F7 with a save prompt except for MSN templates. The
				// ignore flag is consumed only on the path that opens the list.
				if (!isTrueFlagInCache("isIgnoreChangeSaved") && isModified()) {
					if (getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN
							.getType()) {
						showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
								"AbstractMultiReportPlugin_14",
								"epm-eb-budget",
								new Object[0]),
								"beforeChangeMember_confirmSave");
						e.setCancel(true);
					}
				} else {
					e.getFormShowParameter()
							.setCaption(getDimName(ctrlKey));
					removeCache("isIgnoreChangeSaved");
				}
				ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
				param.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
				if (isVarDimension(ctrlKey)) {
					param.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
				} else {
					String beginTime = getTemplateModel().getBeginTime();
					String endTime = getTemplateModel().getEndTime();

					if ("epm_periodmembertree".equals(ctrlKey)) {
						// The relative members CurrentPeriod and LastPeriod are never offered.
						param.getListFilterParameter().getQFilters().add(new QFilter("number", "<>", "CurrentPeriod"));
						param.getListFilterParameter().getQFilters().add(new QFilter("number", "<>", "LastPeriod"));
						buildPeriodFilter(param, beginTime, endTime, ctrlKey);
					} else if ("epm_currencymembertree".equals(ctrlKey)) {
						DynamicObject org = getRealOrg(getCurrentOrgInfo().p1);
						// Organizations with level below 3 cannot pick the PC currency.
						if (org.getInt("level") < 3) {
							param.getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "PC"));
						}
					} else if ("epm_yearmembertree".equals(ctrlKey)) {
						if (StringUtils.isNotEmpty(beginTime)) {
							// Begin and end times are split on "/"; split[0] is matched against
							// year numbers and split[1] against period numbers. Without both parts
							// no bound is added.
							String[] split = beginTime.split("/");
							if (split.length > 1) {
								param.getListFilterParameter().getQFilters().add(new QFilter("number", ">=", split[0]));
								param.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
							}
						}
						if (StringUtils.isNotEmpty(endTime)) {
							String[] split = endTime.split("/");
							if (split.length > 1) {
								param.getListFilterParameter().getQFilters().add(new QFilter("number", "<=", split[0]));
								param.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
							}
						}
					}
					param.getListFilterParameter().setOrderBy("longnumber");
				}
			}
		});

		f7.addAfterF7SelectListener(new AfterF7SelectListener() {
			@Override
			public void afterF7Select(AfterF7SelectEvent evt) {
				// The key comes from the outer control args, not from this event.
				String ctrlKey = e.getKey();
				if ("epm_yearmembertree".equals(ctrlKey) && periodInPage()) {
					String beginTime = getTemplateModel().getBeginTime();
					String endTime = getTemplateModel().getEndTime();
					DynamicObject yearObj = queryDynamic("epm_yearmembertree", getModel().getDataEntity().get("epm_yearmembertree_id"));
					DynamicObject periodObj = queryDynamic("epm_periodmembertree", getModel().getDataEntity().get("epm_periodmembertree_id"));
					DynamicObject startDync = null;
					DynamicObject endDync = null;
					if (yearObj != null) {
						String yearNumber = yearObj.getString("number");
						Set<Long> startIds = new HashSet<>(16);
						if (StringUtils.isNotEmpty(beginTime) && StringUtils.isNotEmpty(yearNumber)) {
							String[] split = beginTime.split("/");
							if (split.length > 1) {
								DynamicObjectCollection obj = queryPeriodDynamic("epm_periodmembertree");
								if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
									DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
									if (dynamicObject != null) {
										startDync = dynamicObject;
										// Periods from the start period onward by expmonth; those
										// up to the end period by effmonth are collected at line
										// 439.
										startIds = obj.stream().filter(x -> x.getInt("expmonth") >= dynamicObject.getInt("expmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
									}
								}
							}
						}
						Set<Long> endIds = new HashSet<>(16);
						if (StringUtils.isNotEmpty(endTime) && StringUtils.isNotEmpty(yearNumber)) {
							String[] split = endTime.split("/");
							if (split.length > 1) {
								DynamicObjectCollection obj = queryPeriodDynamic("epm_periodmembertree");
								if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
									DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
									if (dynamicObject != null) {
										endDync = dynamicObject;
										endIds = obj.stream().filter(x -> x.getInt("effmonth") <= dynamicObject.getInt("effmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
									}
								}
							}
						}
						if (CollectionUtils.isNotEmpty(startIds) && CollectionUtils.isNotEmpty(endIds)) {
							// With both bounds set, only periods inside both are allowed. A period
							// outside them is reset to the start period.
							startIds.retainAll(endIds);
							if (!startIds.contains(periodObj.getLong("id"))) {
								getModel().setValue("epm_periodmembertree", startDync.getLong("id"));
								getView().updateView();
							}
						} else if (CollectionUtils.isNotEmpty(startIds)) {
							if (!startIds.contains(periodObj.getLong("id"))) {
								getModel().setValue("epm_periodmembertree", startDync.getLong("id"));
								getView().updateView();
							}
						} else if (CollectionUtils.isNotEmpty(endIds)) {
							// Only an end bound exists, so an out-of-range period falls back to
							// the end period.
							if (!endIds.contains(periodObj.getLong("id"))) {
								getModel().setValue("epm_periodmembertree", endDync.getLong("id"));
								getView().updateView();
							}
						}
					}
				}
				// Runs after every selection, so a spread model cached during the period reset is
				// written to the tab cache.
				destory();
			}
		});
	}

	private static class ClickOnFloatRecord {
		private Boolean ison = false;
	}



	/**
	 * Instances are Java-serialized, so any non-null positioninfo and basepoint must be
	 * serializable too. isOnlyOneRowCol is not set by the constructor and starts false.
	 */
	static class MatchBaseInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private PositionInfo positioninfo;

		private BasePointInfo basepoint;

		private List<Integer> rowOrcols = new ArrayList<>();

		private boolean isOnlyOneRowCol = false;

		public MatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
			super();
			this.positioninfo = positioninfo;
			this.setBasepoint(basepoint);
			this.rowOrcols = rowOrcols;
		}

		public PositionInfo getPositioninfo() {
			return positioninfo;
		}

		public void setPositioninfo(PositionInfo positioninfo) {
			this.positioninfo = positioninfo;
		}

		public BasePointInfo getBasepoint() {
			return basepoint;
		}

		public final void setBasepoint(BasePointInfo basepoint) {
			this.basepoint = basepoint;
		}


		public List<Integer> getRowOrcols() {
			return rowOrcols;
		}

		public void setRowOrcols(List<Integer> rowOrcols) {
			this.rowOrcols = rowOrcols;
		}

		public boolean isOnlyOneRowCol() {
			return isOnlyOneRowCol;
		}

		public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
			this.isOnlyOneRowCol = isOnlyOneRowCol;
		}

	}
}
