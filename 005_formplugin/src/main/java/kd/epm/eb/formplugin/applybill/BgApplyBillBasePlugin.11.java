package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionContextNoPage;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.MapExpressionContext;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin
		extends AbstractBasePlugin
		implements EntryGridBindDataListener,
		CellClickListener,
		TabSelectListener,
		BeforeF7SelectListener,
		RowClickEventListener,
		UploadListener,
		AttachmentDownloadListener,
		AttachmentOperaClickListener,
		SelectRowsEventListener,
		IApplyBill {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

	/**
	 * This is the cap applied by checkNumSize: 13 integer digits and 2 decimals.
	 */
	protected static final BigDecimal BiggestNum = new BigDecimal("9999999999999.99"); //最大值

	/**
	 * 带计算列，并且来自导入时，需要批量计算
	 *
	 * @param importDatas
	 * @param calCols
	 * @param entryKey
	 */
	protected void updateCalculateDataByValueMap(Map<Integer, Map<String, Object>> importDatas, List<BaseColumn> calCols, String entryKey) {
		if (importDatas.size() == 0 || calCols.size() == 0) {
			return;
		}
		// The template is looked up by entryKey from the form parameters.
		EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryKey);
		Map<String, String> toCalculateColumn = new HashMap<>(16);
		List<BaseColumn> columns = calCols;
		for (BaseColumn column : columns) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			String formula = null;
			switch (type) {
				case Cal:
					CalculateColumn calculateColumn = (CalculateColumn) column;
					formula = calculateColumn.getFormula();
					break;
				case NumberC:
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				default:
			}
			if (!StringUtils.isEmpty(formula)) {
				toCalculateColumn.put(key, formula);
			}
		}
		if (!toCalculateColumn.isEmpty()) {
			MapExpressionContext context = new MapExpressionContext();
			context.setUnitData(getUnitData(templateConfig.getUnit()));
			context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
			// Each formula is parsed once and reused for every row; only the row value map in the
			// context changes.
			for(Map.Entry<String,String> calInfo:toCalculateColumn.entrySet()) {
				String columnKey = calInfo.getKey();
				String formula = calInfo.getValue();
				try {
					Iexpression exp = ExpressionParseHelper.parse(formula);
					exp.setContext(context);
					for(Map.Entry<Integer, Map<String, Object>> importData : importDatas.entrySet()) {
						Map<String, Object> valueMap = importData.getValue();
						context.setRowDataValueMap(valueMap);
						BigDecimal calculate = exp.calculate();
						if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
							// With a rounding mode and no scale, the quotient keeps the scale of
							// calculate. For example, 12345.678 divided by 10000 gives 1.235.
							calculate = calculate.divide(context.getUnitData(), RoundingMode.HALF_UP);
						}
						this.getModel().setValue(columnKey, calculate, importData.getKey());
					}
				} catch (Exception e) {
					log.error(e);
					// Any failure, including a parse error, stops the import with the original
					// exception as cause.
					throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
				}
			}
		}

	}

	/**
	 * 按行数据批量计算计算列和数字列
	 *
	 * @param allRowData
	 * @param templateConfig
	 */
	protected void updateCalculateData(List<Object[]> allRowData, EntryTemplateConfig templateConfig, boolean needUpUnit) {
		if (allRowData == null || allRowData.isEmpty()) {
			return;
		}
		Map<String, String> toCalculateColumn = new HashMap<>(16);
		List<BaseColumn> columns = templateConfig.getEntryColumns();
		for (BaseColumn column : columns) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			String formula = null;
			switch (type) {
				case Cal:
					CalculateColumn calculateColumn = (CalculateColumn) column;
					formula = calculateColumn.getFormula();
					break;
				case NumberC:
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				default:
			}
			if (!StringUtils.isEmpty(formula)) {
				toCalculateColumn.put(key, formula);
			}
		}

		if (!toCalculateColumn.isEmpty()) {
			ExpressionContextNoPage context = new ExpressionContextNoPage();
			// 需要时按单位调整币种列
			if (needUpUnit) {
				context.setUnitData(getUnitData(templateConfig.getUnit()));
				context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
			}
			Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
			context.setColumnIndex(columnIndex);
			for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
				String columnKey = calInfo.getKey();
				String formula = calInfo.getValue();
				try {
					Iexpression exp = ExpressionParseHelper.parse(formula);
					exp.setContext(context);
					// Results are written back into rowData, so a formula evaluated later in this
					// loop reads values computed earlier in it. The order of toCalculateColumn is
					// hash order.
					for (Object[] rowData : allRowData) {
						context.setRowData(rowData);
						BigDecimal calculate = exp.calculate();
						if (needUpUnit && templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
							calculate = calculate.divide(context.getUnitData());
						}
						rowData[columnIndex.get(columnKey)] = calculate;
					}
				} catch (Exception e) {
					log.error(e);
					throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
				}
			}
		}
	}

	/**
	 * Reacts to a change of updateKey in every entry whose template has that column.
	 * Relation-dimension columns sync their partner value, and calculated and number columns are
	 * recomputed for rowIndex.
	 */
	private void setNeedUpdatedColumnValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey,
										   int rowIndex, Object newValue, boolean isEmpty) {

		// The model cache is fetched once and used for the name$number member lookups below.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			String mapkey = entry.getKey();
			List<BaseColumn> list = entry.getValue().getEntryColumns();

			for (BaseColumn column : list) {
				// 判断是不是当前属性
				String key = column.getKey();
				if (!key.equals(updateKey)) {
					continue;
				}
				// 判断当前属性是什么样的列类型
				ColumnEnum type = column.getType();
				int value = type.getValue();
				switch (value) {
					case 1: {
						// 基础维度
						DimensionColumn dimensionColumn = (DimensionColumn) column;
					}
					break;
					case 2: {
						// 值
						MeasureColumn measureColumn = (MeasureColumn) column;
					}
					break;
					case 3: {
						//文本
						TextColumn textColumn = (TextColumn) column;
					}
					break;
					case 4: {
						// 关联维度
						RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
						String dimensionRelationIdType = relationDimensionColumn.getDimensionrelationidtype();
						// Relations of this type are handled by updateFixValue; all other types go
						// through epm_dimensionrelation below.
						if (StringUtils.equals(
								"epm_multidimrelation", dimensionRelationIdType)) {
							// 查出这个属性所在的所有固定值和关系，并且更新
							updateFixValue(entryTemplateConfig, updateKey, rowIndex, newValue, isEmpty);
						} else {
							// A null or empty new value means the dimension was cleared.
							if (newValue == null || "".equals(newValue)) {
								int entryRowCount = this.getModel().getEntryRowCount(mapkey);
								if (entryRowCount < 1) {
									// This break leaves the switch only; the column loop goes on.
									break;
								}
								// 如果清空了维度，除了将另一个维度置空外，当前“所在行”的固定取值也要置空
								if (mapkey.startsWith("biz")) {
									for (int i = 0; i < entryRowCount; i++) {
										this.getModel().setValue(updateKey, null, i);
									}
								} else {
									this.getModel().setValue(updateKey, null);
								}

								for (BaseColumn baseColumn : list) {
									if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
										if (mapkey.startsWith("biz")) {
											for (int i = 0; i < entryRowCount; i++) {
												this.getModel().setValue(baseColumn.getKey(), null, i);
											}
										} else {
											this.getModel().setValue(baseColumn.getKey(), null);
										}

									}
								}
								break;
							}
							DynamicObject newValueDyn = (DynamicObject) newValue;
							long newId = newValueDyn.getLong("id");
							relationDimensionColumn.getDimensionId();
							relationDimensionColumn.getRelationDimensionId();
							long dimensionBussSchemeId = relationDimensionColumn.getDimensionBussSchemeId();
							QFilter qFilter = new QFilter("id", "=", dimensionBussSchemeId);
							String select = "id,affectrange,entryentity," +
									"entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";

							// 查询多维数据集维度关系表
							DynamicObject[] load = BusinessDataServiceHelper.load(
									"epm_dimensionrelation", select, new QFilter[]{qFilter});

							if (load == null || load.length == 0) {
								log.info("epm_dimensionrelation is empty.");
								// This return leaves the whole method, not only this column, so
								// entries and columns not yet visited are not processed.
								return;
							}

							DynamicObjectCollection objects = load[0].getDynamicObjectCollection("entryentity");
							// At least two dimension lines are needed; the first two give num1 and
							// num2 for the member lookups.
							if (objects.size() < 2) {
								return;
							}
							String num1 = ((DynamicObject) objects.get(0)).getString("dimension.number").toLowerCase();
							String num2 = ((DynamicObject) objects.get(1)).getString("dimension.number").toLowerCase();

							QFilter relationFilter = new QFilter("relationid", "=", dimensionBussSchemeId);

							// 查询多维数据集维度成员关系表
							Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache(
									"epm_dimmemberrelation", "dimension1,dimension2",
									new QFilter[]{relationFilter});

							int entryRowCount = this.getModel().getEntryRowCount(mapkey);
							if (entryRowCount < 1) {
								break;
							}

							for (DynamicObject query : querys.values()) {
								long id1 = query.getLong("dimension1");
								long id2 = query.getLong("dimension2");
								// A match on either side of the pair writes the id from the other
								// side into updateKey at rowIndex.
								if (newId == id1) {
									this.getModel().setValue(updateKey, id2, rowIndex);
									// 不是编制单据和编制单据审批时，设置文本属性值name$number
									if (!isApplyBill() && !isApplyAuditBill()) {
										// Property-change handling is off while the _text value is
										// written and is turned back on after it.
										this.setNeedDealPropchange(false);
										// 设置name$number时，要从模型缓存里面取
										Member member = modelCache.getMember(num1, id1);
										if (member == null) {
											return;
										}
										this.getModel().setValue(updateKey + "_text",
												getCellData(member.getName(), member.getNumber()),
												rowIndex);
										this.setNeedDealPropchange(true);
									}
									// The break ends the scan of relation rows at the first pair
									// containing newId.
									break;
								}

								if (newId == id2) {
									this.getModel().setValue(updateKey, id1, rowIndex);
									// 不是编制单据和编制单据审批时，设置文本属性值name$number
									if (!isApplyBill() && !isApplyAuditBill()) {
										this.setNeedDealPropchange(false);
										// 设置name$number时，要从模型缓存里面取
										Member member = modelCache.getMember(num2, id2);
										if (member == null) {
											return;
										}
										this.getModel().setValue(updateKey + "_text",
												getCellData(member.getName(), member.getNumber()),
												rowIndex);
										this.setNeedDealPropchange(true);
									}
									break;
								}
								// Reached for every relation row that matches neither side. The
								// column (all rows for "biz" entries) and the fixed-value columns
								// are cleared, and a later matching row can set them again before
								// the loop stops.
								if (mapkey.startsWith("biz")) {
									for (int i = 0; i < entryRowCount; i++) {
										this.getModel().setValue(updateKey, null, i);
									}
								} else {
									this.getModel().setValue(updateKey, null, rowIndex);
								}

								for (BaseColumn baseColumn : list) {
									if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
										if (mapkey.startsWith("biz")) {
											for (int i = 0; i < entryRowCount; i++) {
												this.getModel().setValue(baseColumn.getKey(), null, i);
											}
										} else {
											this.getModel().setValue(baseColumn.getKey(), null);
										}
									}
								}
							}
						}
					}
					break;
					case 5: {
						// 关联值
						RelationValueColumn relationValueColumn = (RelationValueColumn) (Object) column;
					}
					break;
					case 6: {
						// 计算
						handleCalculateColumnUpdate(rowIndex, updateKey, column, entry.getKey(), entry.getValue());
					}
					break;
					case 7: {
						// 数字
						handleNumberColumnUpdate(rowIndex, updateKey, column, entry.getKey(), entry.getValue());
					}
					default: {

					}
				}
			}
		}
	}

	/**
	 * Caps a calculated value at BiggestNum and tells the user, naming the column. Null is
	 * returned unchanged.
	 */
	protected BigDecimal checkNumSize(BigDecimal number, String colName) {
		// Values equal to the cap are replaced too. Negative values are never capped. For example,
		// 10000000000000 becomes 9999999999999.99 and a tip is shown with duration 5000.
		if (number != null && number.compareTo(BiggestNum) >= 0) {
			this.getView().showTipNotification(ResManager.loadResFormat(
					"当前列[%1]计算结果值%2过大，已设置为默认的最大值%3",
					"BgApplyBillBasePlugin_20",
					"epm-eb-formplugin",
					colName,
					number,
					BiggestNum), 5000);
			return BiggestNum;
		}
		return number;
	}

	/**
	 * 填数表计算列的更新
	 *
	 * @param rowIndex
	 * @param columnKey
	 * @param column
	 * @param entryentityName
	 * @param entryTemplateConfig
	 */
	private void handleCalculateColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, EntryTemplateConfig entryTemplateConfig) {
		CalculateColumn calculateColumn = (CalculateColumn) column;
		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		ExpressionContext expressionContext = new ExpressionContext(rowIndex, this.getView(), this.getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		String formula = calculateColumn.getFormula();
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			// Currency columns are divided by the unit before the cap check; for example, a unit
			// of 10000 turns 50000 into 5.
			if (expressionContext.getCurrencyColumnKeys().contains(column.getKey())) {
				calculate = calculate.divide(unitData);
			}
			calculate = checkNumSize(calculate, column.getTitle());
			this.getModel().setValue(columnKey, calculate, rowIndex);
		} catch (Exception e) {
			log.error(e);
			// Only the message is kept; the original exception is logged just above.
			throw new KDBizException(e.getMessage());
		}

	}

	/**
	 * 填数表数字列的更新
	 *
	 * @param rowIndex
	 * @param columnKey
	 * @param column
	 * @param entryentityName
	 * @param entryTemplateConfig
	 */
	private void handleNumberColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, EntryTemplateConfig entryTemplateConfig) {
		NumberColumn numberColumn = (NumberColumn) column;
		String formula = numberColumn.getFormula();
		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		ExpressionContext expressionContext = new ExpressionContext(rowIndex, this.getView(), this.getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (expressionContext.getCurrencyColumnKeys().contains(column.getKey())) {
				calculate = calculate.divide(unitData);
			}
			calculate = checkNumSize(calculate, column.getTitle());
			this.getModel().setValue(columnKey, calculate, rowIndex);
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	private Map<String, List<String>> getNeedUpdatedColumnKeys(Map<String, List<BaseColumn>> entryconfiginfo) {

		// Maps a source column key to the keys of the columns that depend on it: calculated and
		// number columns through their formula references, and relation-dimension columns through
		// the key of the dimension they relate to.
		Map<String, List<String>> configMap = new HashMap<>(16);
		//关联维度属性的列KEY
		List<String> relationDimKeys = new ArrayList<>(16);
		Map<String, Long> relationDimAndSchemeMap = new HashMap<>(16);
		for (Map.Entry<String, List<BaseColumn>> entry : entryconfiginfo.entrySet()) {
			String mapkey = entry.getKey();
			List<BaseColumn> list = entry.getValue();
			for (BaseColumn column : list) {
				// This is a fresh copy for each column, so columns added from the unprefixed entry
				// never accumulate in list or leak into later columns.
				List<BaseColumn> newList = new ArrayList<>(list);
				String key = column.getKey();
				ColumnEnum type = column.getType();
				int value = type.getValue();
				switch (value) {
					case 1: {
						// 基础维度
						DimensionColumn dimensionColumn = (DimensionColumn) column;
					}
					break;
					case 2: {
						// 值
						MeasureColumn measureColumn = (MeasureColumn) column;
					}
					break;
					case 3: {
						//文本
						TextColumn textColumn = (TextColumn) column;
					}
					break;
					case 4: {
						// 关联维度
						RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
						long relationDimensionId = relationDimensionColumn.getRelationDimensionId();

						if (mapkey.startsWith("biz")) {
							//扩展实体时，同时在去掉前缀的分录的列中查找
							List<BaseColumn> baseColumns = entryconfiginfo.get(mapkey.substring(3));
							newList.addAll(baseColumns);
						}
						// 获取关联固定值属性的依赖维度关联方的属性key
						String relationkey = getDimensionRelationship(newList, relationDimensionId);

						// An empty key means no column matched the relation dimension. The column
						// is then only recorded in relationDimKeys and gets no dependency entry.
						if (relationkey.length() > 0) {
							if (configMap.get(relationkey + "") == null) {
								List<String> keyList = new ArrayList<>();
								keyList.add(key);
								configMap.put(relationkey + "", keyList);
							} else {
								configMap.get(relationkey + "").add(key);
							}
						}
						relationDimKeys.add(key);
						relationDimAndSchemeMap.put(key, relationDimensionColumn.getDimensionBussSchemeId());
					}
					break;
					case 5: {
						// 关联值
						RelationValueColumn relationValueColumn = (RelationValueColumn) (Object) column;
					}
					break;
					case 6: {
						// 计算
						CalculateColumn calculateColumn = (CalculateColumn) column;
						String formula = calculateColumn.getFormula();
						if (!"".equals(formula)) {
							try {
								List<String> exprs = getExprs(formula);
								for (String expr : exprs) {
									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}
							} catch (Exception e) {
								log.error(e);
							}
						}
					}
					break;
					case 7: {
						// 数字
						NumberColumn numberColumn = (NumberColumn) column;
						String formula = numberColumn.getFormula();
						if (!"".equals(formula)) {
							try {
								List<String> exprs = getExprs(formula);
								for (String expr : exprs) {
									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}
							} catch (Exception e) {
								log.error(e);
							}
						}
					}
					default: {

					}
				}
			}
		}
		// Both lists are kept as JSON in the page cache so later requests on this page can read
		// them.
		this.getPageCache().put("relationDimKeys", SerializationUtils.toJsonString(relationDimKeys));
		this.getPageCache().put("relationDimAndSchemeMap", SerializationUtils.toJsonString(relationDimAndSchemeMap));
		return configMap;

	}

	/**
	 * Collects every bracketed column reference in a formula, in order of appearance and with
	 * duplicates kept.
	 */
	private List<String> getExprs(String formula) {
		// 当前list存放公式中的exprs
		List<String> exprs = new ArrayList<>(16);
		// The lazy match takes each bracketed reference separately, and double quotes are then
		// removed. For example, [\"amount\"]*[rate] yields amount and rate.
		String regex = "\\[(.*?)]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(formula);
		while (m.find()) {
			String find = m.group(1).replaceAll("\"", "");
			exprs.add(find);
		}
		return exprs;
	}

	/**
	 * 获取关联维度的另一个维度属性的key
	 */
	private String getDimensionRelationship(List<BaseColumn> list, long relationDimensionId) {

		for (BaseColumn column : list) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			int value = type.getValue();
			switch (value) {
				case 1: {
					// 基础维度
					DimensionColumn dimensionColumn = (DimensionColumn) column;
					long dimensionId = dimensionColumn.getDimensionId();
					if (relationDimensionId == dimensionId) {
						return key;
					}
				}
				break;
				case 4: {
					// 关联维度
					RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
					long relationDimensionColumnDimensionId = relationDimensionColumn.getDimensionId();
					if (relationDimensionId == relationDimensionColumnDimensionId) {
						return key;
					}
				}
				break;
				default: {

				}
			}
		}

		return "";
	}
}
