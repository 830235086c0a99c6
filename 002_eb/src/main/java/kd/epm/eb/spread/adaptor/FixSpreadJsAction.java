/*
 * Applies cell edits posted by a spreadsheet control to the in-memory sheet model of a
 * fixed-layout report. cellValueUpdate resolves the spread manager and container from the plugin
 * and calls canEdit, which may reject the whole batch. canEdit also sets the "isAdjust" page-cache
 * flag that cellValueUpdate later reads and then removes. Each posted cell is trimmed and
 * converted, offered to the plugin listener, and written with deletion bookkeeping and an update
 * timestamp. Float-area cells of the first area hit are collected and pasted in one batch through
 * AutoFloatHelper, and "isValueUpdate" records whether any value was applied.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Fixed-layout variant: member lookups go through ReportHelper.getMemberMapByCellFix, and the
 * helper methods cast the plugin to report-specific types.
 */
public class FixSpreadJsAction extends SpreadJsAction {


	public FixSpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
		super(plugin,spreadkey);
	}

	@Override
	public void cellValueUpdate(SpreadEvent event) {
		// Without an IReportModelSupport plugin there is no sheet model to write into, so the
		// event is ignored.
		IEbSpreadManager ebSpreadManager = null;
		if (plugin instanceof IReportModelSupport) {
			ebSpreadManager = IReportModelSupport.class.cast(plugin).getSpreadManager();
		}

		if (ebSpreadManager == null) {
			return;
		}

		// Data already attached to the Spread takes precedence, and the event's post data is the
		// fallback.
		Spread spread = (Spread)event.getSource();
		SpreadPostDataInfo data = spread.getPostDataInfo();
		if(data == null) {
			data = event.getPostData();
		}
		// spreadContainer may stay null, in which case every UI refresh step below is skipped.
		ISpreadContainer spreadContainer = null;
		if (plugin instanceof ISpreadBaseSupport) {
			spreadContainer = ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
		}

		List<LinkedHashMap<String,Object>> values = data.getValues();
		// canEdit runs before any cell is touched, so a refusal leaves the model unchanged.
		if (!canEdit(values, ebSpreadManager, spreadContainer)) {
			return;
		}

		boolean valueUpdated = false;

		// One timestamp is shared by every cell of this batch and is stored under "ut".
		long updateTime = System.currentTimeMillis();
		if(values!=null) {
			//去掉字符串值当前后空格
			data.getValues().forEach(v-> {
				if(v.get("v") instanceof String) {
					v.put("v", v.get("v").toString().trim());
				}
			});

			// Deferred float cells are grouped by area manager so that each area is pasted once.
			Map<MultiAreaManager, List<ECell>> floatPasteCells = new HashMap<MultiAreaManager, List<ECell>>();
			 // Holds the index of the first area met in the batch; only float cells of that area
			 // are deferred.
			 String areaIndex = null;


			for (LinkedHashMap<String,Object> e : data.getValues()) {

				Object val = e.get("v");

				String strVal = val == null ? null : String.valueOf(val);
				// Values other than numbers, strings, characters or null are skipped without
				// change.
				if (   !(val instanceof Number) &&
						!(val instanceof String) &&
						!(val instanceof Character) &&
						val != null){
					continue;
				}

				AreaInfo areaInfo = null;
	            if(ebSpreadManager!=null) {
	            	areaInfo= ebSpreadManager.getAreaInfoByRowCol((Integer)e.get("r"), (Integer)e.get("c"));
	            	if (StringUtils.isEmpty(areaIndex) && areaInfo != null) {
	            		areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
	            	}
	            }

	            // Cells outside any area, or at a negative relative row or column of an area, are
	            // ignored.
	            if(areaInfo == null || areaInfo.getRelativerow()<0 || areaInfo.getRelativecol()<0) {
					continue;
				}

	            valueUpdated = true; //已进行了值的修改

				// Blank text becomes null, which means deletion. A date string becomes an OA date
				// only under a DATE metric. Other non-Excel formats are parsed as numbers under
				// CURRENCY or NONMONETARY metrics.
				if(val instanceof String ) {
					val = val.toString().trim();
					Date date = StringUtils.isDate((String)val);
					if (StringUtils.isEmpty((String)val)) {
						val = null;
					} else if (date != null) {
						 Map<String, String> memberMapByCell = getMemberMapByCell((Integer)e.get("r"), (Integer)e.get("c"), ebSpreadManager);
						 String metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
						 if (StringUtils.isNotEmpty(metricMember) && ebSpreadManager != null) {
							 // Appending "" turns a missing map entry into "null", which matches
							 // no data-type index.
							 String metricDataType = ebSpreadManager.getMetricDatatypeMap().get(metricMember) + "";
							 if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
								 val = ConvertUtils.convertToOADate(date);
							 }
						 }
					} else if (isNotSupportExcelFormat((String) val)) {
						String metricNumber = null;
						Map<String, String> memberMapByCell = getMemberMapByCell((Integer)e.get("r"), (Integer)e.get("c"), ebSpreadManager);
						if (memberMapByCell != null && (metricNumber = memberMapByCell.get(SysDimensionEnum.Metric.getNumber())) != null) {
							String metricDataType = ebSpreadManager.getMetricDatatypeMap().get(metricNumber) + "";
							if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) ||
									MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
								// Example: if vdata is "(1,234.50)", it starts with "(", so it is
								// treated as negative. Stripping the parentheses and commas gives
								// "1234.50", then "-1234.50", and finally BigDecimal -1234.50.
								String vdata = removeAmountSign((String) val);
								boolean isNegative = vdata.startsWith("(");
								String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
								if (isNegative) {
									validateData = "-" + validateData;
								}

								// On a parse failure val stays the original string.
								try {
									val = new BigDecimal(validateData);
								} catch (Throwable e1) {
								}
							}
						}
					}
				}

				ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
				boolean needUpdateUi = false;
				boolean needUpdateFormula = false;
	            //将浮动单元格的值存放到map里，统一进行批量浮动粘贴
				if (cell.isFloatCell()) {
					clearDimProperty(e, areaInfo.getMultiAreaManager());
					// Non-null values in the first area are deferred to the batch paste. The raw
					// text strVal is used here, not the converted val.
					if (strVal != null && areaInfo.getMultiAreaManager().getAreaIndex().equals(areaIndex)) {
						//记录后统一粘贴，防止多次计算
						addToFloatCells(areaInfo, cell, floatPasteCells, strVal);
						clearDimProperty(e, areaInfo.getMultiAreaManager());
						continue;
					}

					// A float value landing in a second area is discarded: the model cell is set
					// to null and the screen is refreshed to show it empty.
					if (strVal != null && !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaIndex)) {
						needUpdateUi = true;
						val = null;
					}
				}
				// The event carries the model's old value, the converted value and the raw posted
				// value.
				CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(),val,e.get("v"),cell, areaInfo);

				// The listener may cancel (the old value is kept), supply a reset value, or ask
				// for null. Each of these forces a UI refresh so that the screen matches the
				// model.
				if (plugin instanceof ISpreadBaseSupport) {
					SpreadActionListener.class.cast(plugin).cellValueUpdate(cellValueEvent);
					if (cellValueEvent.isCancel()) {
						needUpdateUi = true;
						val = cell.getValue();
					} else if (cellValueEvent.getResetValue() != null) {
						needUpdateUi = true;
						val = cellValueEvent.getResetValue();
					} else if (cellValueEvent.isSetValueNull()) {
						needUpdateUi = true;
						needUpdateFormula = true;
						val = null;
					}
				}

				// Clearing a filled cell queues a "row<separator>col" key for deletion. For float
				// cells it also drops the member attributes and nulls that column's member in the
				// row partition list.
				if (val == null && cell.getValue() != null && ebSpreadManager != null) {
					areaInfo.getMultiAreaManager().getToDeleteData().add(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());

					//删除值的时候，删除相应属性的值
					if (cell.isFloatCell()) {
						cell.getUserObject().remove("number");
						cell.getUserObject().remove("name");
						cell.getUserObject().remove("longnumber");
						cell.getUserObject().remove("longname");
						cell.getUserObject().remove("simplename");
						List<CellDimMember> cellDimMembers = areaInfo.getMultiAreaManager().getRowpartitionDimMems().get(areaInfo.getRelativerow());
						if (cellDimMembers != null) {
							cellDimMembers.set(areaInfo.getRelativecol(), null);
						}
					}
				}

				// Refilling an empty cell removes any pending delete key for it.
				if (val != null && cell.getValue() == null && ebSpreadManager != null) {
					areaInfo.getMultiAreaManager().getToDeleteData().remove(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
				}

				cell.setValue(val);
				//在cell中记录最后数据更改时间戳

				cell.setUserObject("ut", updateTime);

				// Any "isAdjust" flag was set by canEdit during this same event. It undoes the
				// data-changed mark and also clears valueUpdated.
				if (!cellValueEvent.isCancel()) {
					//记录数据有改动
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
					// 存在调整标记时，不记录数据改动
					IFormView view = plugin.getView();
					if (view != null) {
						IPageCache pageCache = view.getPageCache();
						if (pageCache != null && StringUtils.isNotEmpty(pageCache.get("isAdjust"))) {
							areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(false);
							valueUpdated = false;
						}
					}
				}

				if (spreadContainer != null && (needUpdateUi)) {
					// 更新UI显示
					ECell tempcell = new ECell();
					tempcell.setValue(cell.getValue());
					tempcell.setRow((Integer)e.get("r"));
					tempcell.setCol((Integer)e.get("c"));
					spreadContainer.updateCellValue2(Lists.newArrayList(tempcell));

					//更新公式
					if (needUpdateFormula) {
						// After a set-null request the cell's formula is also pushed, as a
						// FormulaCell with no formula.
						spreadContainer.setFormula(Lists.newArrayList(new FormulaCell(tempcell, null)));
					}
				}
			}

			// One batch call for all deferred float cells. This branch casts the plugin to
			// AbstractReportPlugin.
			if (floatPasteCells.size() > 0) {
				//存在浮动单元格，一起进行粘贴操作
				IFormView pluginView = plugin.getView();
				IEbSpreadManager spreadManager = AbstractReportPlugin.class.cast(plugin).getSpreadManager();
				AutoFloatHelper autoFloatHelper = new AutoFloatHelper(AbstractReportPlugin.class.cast(plugin).getParentPlugin(),pluginView, spreadManager, AbstractReportPlugin.class.cast(plugin).getspreadContainer());
				autoFloatHelper.autofloatByCtrlVs(floatPasteCells);

				//缓存需刷新的行范围
				int startRow = (Integer) data.getValues().get(0).get("r");
				int endRow = (Integer) data.getValues().get(data.getValues().size() - 1).get("r");
				AbstractReportPlugin.class.cast(plugin).cacheRefreshRows(startRow, endRow);
			}

		}

		// The spread manager is cached only when at least one value was applied.
		if (valueUpdated) {
			IReportModelSupport.class.cast(plugin).cacheSpreadManager();
		}

		// 清除调整标记，并记录是否有值修改
		plugin.getView().getPageCache().remove("isAdjust");
		plugin.getPageCache().put("isValueUpdate", valueUpdated ? "1" : "0");
	}

	@Override
	public boolean canEdit(List<LinkedHashMap<String, Object>> values, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer) {
		// Stays true unless approve-adjust mode is on and a relationship or member check fails.
		boolean canAdjust = true;
		try {
			IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
			Long modelId = ebSpreadManager.getModelobj().getId();
			// 判断报表是否可调整，如果不可调整，则不进行检查
			boolean approveAdjust = (boolean) DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveUtils", "approveAdjust",
					new Object[] { modelId, ebSpreadManager.getReportProcessId(), plugin.getView() });
			if (approveAdjust) {
				AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
				Long bizModelId = ebSpreadManager.getBusModelid();
				Long datasetId = ebSpreadManager.getDatasetid();
				// Cells whose member map is null or empty are left out of the relationship check.
				List<Map<String, String>> memberMapList = new ArrayList<>(values.size());
				for (LinkedHashMap<String, Object> value : values) {
					Map<String, String> memberMap = getMemberMapByCell((Integer)value.get("r"), (Integer)value.get("c"), ebSpreadManager);
					if (memberMap != null && memberMap.size() > 0) {
						memberMapList.add(memberMap);
					}
				}
				// 判断单元格之间是否存在上下级关系，如果存在，则提示不允许同时调整
				if (!AdjustServiceHelper.hasRelationShip(ebSpreadManager.getModelobj().getId(), memberMapList)) {
					// 检查成员是否可调整
					for (LinkedHashMap<String, Object> value : values) {
						Map<String, String> memberMap = getMemberMapByCell((Integer)value.get("r"), (Integer)value.get("c"), ebSpreadManager);
						if (memberMap != null && memberMap.size() > 0) {
							try {
								// canAdjust signals refusal with KDBizException. The first refusal
								// shows its message and stops the loop.
								AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, memberMap, adjustParam,
										ebSpreadManager.getReportProcessId());
							} catch (KDBizException e) {
								canAdjust = false;
								plugin.getView().showTipNotification(e.getMessage());
								break;
							}
						}
					}
				} else {
					canAdjust = false;
					plugin.getView().showTipNotification(ResManager.loadKDString("当前单元格之间存在上下级关系，不允许同时进行调整", "Fn_9", "epm-eb-formplugin"));
				}

				// After a refusal, the posted cells are rewritten with their model values so the
				// screen reverts the edit.
				if (!canAdjust && spreadContainer != null) {
					List<ECell> cells = new ArrayList<>(values.size());
					for (LinkedHashMap<String,Object> e : values) {
						AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol((Integer)e.get("r"), (Integer)e.get("c"));
						if (areaInfo != null) {
							ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
							ECell tempcell = new ECell();
							tempcell.setValue(cell.getValue());
							tempcell.setRow((Integer)e.get("r"));
							tempcell.setCol((Integer)e.get("c"));
							cells.add(tempcell);
						}
					}

					spreadContainer.updateCellValue2(cells);
				}
				// The flag is set whenever adjust mode is on, whether the batch passed or not.
				plugin.getView().getPageCache().put("isAdjust", "1");
			}

			return canAdjust;
		} catch (Exception e) {
			// Any exception, including a KDBizException from the service, is rethrown as a
			// KDBizException carrying only the message.
			throw new KDBizException(e.getMessage());
		}
	}

	@Override
	public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
		return ReportHelper.getMemberMapByCellFix(spreadManager, row, col);
	}

	/**
	 * Stores the text to paste in the cell's "needPasteValue" user object and appends the cell to
	 * its area's list, creating that list on first use.
	 */
	private void addToFloatCells(AreaInfo areaInfo, ECell cell, Map<MultiAreaManager, List<ECell>> floatPasteCells, Object val) {
		List<ECell> cells = floatPasteCells.get(areaInfo.getMultiAreaManager());
		if (cells == null) {
			cells = new ArrayList<>();
			floatPasteCells.put(areaInfo.getMultiAreaManager(), cells);
		}

		cell.setUserObject("needPasteValue", val);
		cells.add(cell);
	}

	/**
	 * Class.cast throws ClassCastException if the plugin does not implement the requested type;
	 * the same applies to the getters below.
	 */
	protected ISpreadContainer getspreadContainer() {
		return ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
	}

	protected IEbSpreadManager getSpreadManager() {
		return AbstractReportPlugin.class.cast(plugin).getSpreadManager();
	}

	protected SpreadSelector getSpreadSelector() {
		return AbstractReportPlugin.class.cast(plugin).getSpreadSelector();
	}

	protected IFormView getView() {
		return plugin.getView();
	}

	/**
	 * Acts only for a null posted value. It finds the dimension at this position for the area's
	 * partition direction, clears the matching property cells, and pushes them to the screen.
	 */
	private void clearDimProperty(LinkedHashMap<String,Object> e, MultiAreaManager multiAreaManager) {
		// 值为空，如果有维度属性，清空维度属性值
		if (e.get("v") != null) {
			return;
		}

		// 获取当前行列方向
		int r = (Integer)e.get("r");
		int c = (Integer)e.get("c");
		// A floatonWhere of 0 is treated as row partition; any other value as column partition.
		boolean isRowPartition = multiAreaManager.getFloatonWhere() == 0;
		// 根据行列，获取行列对应的排列维度编码
		String dimNum = DimPropertyHelper.getDimNumByPos(multiAreaManager, r, c, isRowPartition);
		multiAreaManager.getData().getDataSheet();
		multiAreaManager.getDimPropertys();
		// The negated partition flag and the null value are passed so that the property cells are
		// cleared.
		List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(r, c, dimNum, null, multiAreaManager, null, !isRowPartition, 1);

		if (propertyCellList != null && propertyCellList.size() > 0) {
			getspreadContainer().updateCellValue2(propertyCellList);
		}
	}

}
