/*
 * Handles the events a spreadsheet control raises for a form plug-in: cell selection, cell edits,
 * calls from the client to plug-in methods by name, and dropdown lookups. Cell edits arrive at
 * updateCellValue and go to cellValueUpdate. That method first asks canEdit whether the adjustment
 * rules allow the change. It then normalises each posted value and writes it into sheet 0 of the
 * plug-in's spread manager, letting the plug-in's listener cancel or replace each value. What a
 * handler can do depends on which interfaces the plug-in implements. The page cache keys
 * "isAdjust" and "isValueUpdate" pass state from these handlers back to the plug-in.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.VarException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

public class SpreadJsAction extends SpreadActionAdapter implements ISpreadAction {
	
	
	private static final Log log = LogFactory.getLog(SpreadJsAction.class);
	public SpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
		super(plugin);
	}

	/**
	 * Runs the adapter's default handling first, then applies the posted values to the spread
	 * manager's model.
	 */
	@Override
	public void updateCellValue(SpreadEvent event) {
		super.updateCellValue(event);
		cellValueUpdate(event);
	}

	/**
	 * Turns the posted selection into one rectangle bounded by its smallest and largest row and
	 * column. It stores that rectangle on the plug-in, then reports it as a cell click.
	 */
	public void selectedSpread(SpreadEvent event) {
		SpreadPostDataInfo data = event.getPostData();
		if (data.getSelRows() == null 
				|| data.getSelRows().size() <= 0 
					|| data.getSelCols() == null 
						|| data.getSelCols().size()<= 0) 
			return;
		// Example: rows [5, -1, 3] sort to [-1, 3, 5], the -1 is dropped, and rows 3 to 5 become
		// the selection bounds.
		sortSelectData(data);
		// Checked again because dropping -1 can empty a list, for example [-1] becomes [].
		if (data.getSelRows().isEmpty() || data.getSelCols().isEmpty())
			return;
		int focusCellRow_st = data.getSelRows().get(0);
		int focusCellRow_end = data.getSelRows().get(data.getSelRows().size() - 1);
		int focusCellCol_st = data.getSelCols().get(0);
		int focusCellCol_end = data.getSelCols().get(data.getSelCols().size() - 1);
		if (!(plugin instanceof  ISpreadBaseSupport))
			return;

		SpreadSelector spreadSelector = new SpreadSelector(focusCellRow_st, focusCellCol_st, focusCellRow_end, focusCellCol_end);
		ISpreadBaseSupport.class.cast(plugin).setSpreadSelector(spreadSelector);


		if (!(plugin instanceof SpreadActionListener))
			return;
		SpreadActionListener.class.cast(plugin).cellClick(spreadSelector);
	}

	/** The plug-in methods the client may call back by name: the callbacks, shortcut keys and menu items the plug-ins hand it. */
	public static final Set<String> CLIENT_METHODS = new HashSet<>(Arrays.asList("saveSpreadJson", "cacheSpreadJson",
			"showPreviewForm", "getLockedCells", "virtualModelCallBack", "getOutlineColumnNodeCallBack", "doExportSpread",
			"cacheColumnsWidth", "pageCacheQuery", "enableLogCache", "tempateDataSave", "forceReleaseMutexCurrentUser",
			"forceReleaseMutex", "drillthrough", "viewComputeProcess", "examineLinkCheck", "periodDistributionAverage",
			"periodDistributionRate", "viewAttchement", "showAttchement", "deleteAttchement", "modifyNote", "insertFloatRows",
			"clearSelectArea", "openAdjustmementPage", "openAdjuestmementLogPage", "dataDetailsItem", "orderByAsc",
			"orderByDesc", "orderByCustom", "templateHyperLink", "clearTemplateHyperLink", "openHyperLinkTemplate",
			"reportHyperLink", "relQueryExecuteRecord", "predictData", "yearOnYear", "monthOnMonth"));

	/**
	 * Only names in CLIENT_METHODS may be called this way; any other name from the client is
	 * rejected before reflection runs.
	 */
	public void invokePluginMethod(SpreadEvent event) {
		String methodname = (String) event.getPostData().getInvokeParams().get("invokemethod");
		if (!CLIENT_METHODS.contains(methodname))
			throw new KDBizException("method not invokable:" + methodname);
		callPluginMethod(methodname, event.getPostData().getInvokeParams());
	}

	/**
	 * Calls the plug-in's public method with params as its one argument. VarException and
	 * KDBizException thrown inside the method come back out as KDBizException carrying the same
	 * message; every other failure is wrapped in a RuntimeException.
	 */
	public void callPluginMethod(String methodName, Object params){
		try {
			MethodUtils.invokeMethod(plugin, methodName, params);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// The real cause of a reflective call sits inside InvocationTargetException, so it is
			// logged from there.
			if(e instanceof InvocationTargetException){
				log.error(((InvocationTargetException)e).getTargetException());
			}
			if(isVarException(e)){
				throw new KDBizException(e.getCause().getMessage());
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * True only when the called plug-in method itself threw VarException or KDBizException;
	 * failures in locating or accessing the method give false.
	 */
	private boolean isVarException(Exception e){
		if (!(e instanceof InvocationTargetException))
			return false;
		InvocationTargetException targetEx = (InvocationTargetException) e;
		Throwable t = targetEx.getTargetException();
		return VarException.class.isInstance(t) || KDBizException.class.isInstance(t);
	}

	/**
	 * Always shows a tip that the report does not yet support the formula wizard; no panel opens.
	 */
	public void showFormulaPanel(SpreadEvent event) {
		plugin.getView().showTipNotification(ResManager.loadKDString("报表暂不支持公式向导。", "SpreadJsAction_0", "epm-eb-spread", new Object[0]));
		
	}

	/**
	 * Sorts both index lists ascending in place, which puts any -1 at the front, then removes the
	 * -1 found by indexOf from each list.
	 */
	private void sortSelectData(SpreadPostDataInfo data) {
		data.getSelRows().sort(sortSmallTobig());
		data.getSelCols().sort(sortSmallTobig());
		int rowindex = data.getSelRows().indexOf(-1); // 移除值为-1的行列序号
		int colindex = data.getSelCols().indexOf(-1);
		if (rowindex != -1)
			data.getSelRows().remove(rowindex);
		if (colindex != -1)
			data.getSelCols().remove(colindex);

	}
	private Comparator<Integer> sortSmallTobig() {
		Comparator<Integer> ascIntComparator = (o1, o2) -> {
			if (o1 < o2) {
				return -1;
			} else {
				return 1;
			}
		};
		return ascIntComparator;
	}


	/**
	 * 设置为不支持excel操作的格式：
	 * (1,234,567.89),负数，带千分位符和小数点
	 * (1234567),负数
	 * 1,234,567.89,带千分位和小数点
	 * 1234567,
	 */
	private static String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(.[0-9]{1,})?)\\)?$";


	/**
	 * Strips currency characters and checks the rest against AMOUNT_PATTERN. For example,
	 * "(1,234.5)" becomes "(1234.5)", which matches and gives true. Text that is empty after
	 * stripping gives false.
	 */
	protected boolean isNotSupportExcelFormat(String data){
		String vdata = removeAmountSign(data);
		//非空
		return StringUtils.isNotEmpty(vdata)
				//并且符合金额格式
				&& Pattern.matches(AMOUNT_PATTERN,vdata.trim());
	}

	/**
	 * The bracketed regex is a character class, so each listed character is removed wherever it
	 * appears: backslash, dollar, comma, the letters U and S, pound and yen. For example,
	 * "US$1,234" becomes "1234".
	 */
	protected String removeAmountSign(String data){
		return data.replaceAll("["+"\\\\$,"+"US\\\\$,"+"£,"+"¥"+"]" , "");
	}


	/**
	 * Exits without changes when the plug-in supplies no spread manager, or when canEdit rejects
	 * the edit. After the loop the spread manager is cached again, so the page keeps the edited
	 * model.
	 */
	public void cellValueUpdate(SpreadEvent event) {
		IEbSpreadManager ebSpreadManager = null;
		if (plugin instanceof IReportModelSupport)
			ebSpreadManager = IReportModelSupport.class.cast(plugin).getSpreadManager();
		if (ebSpreadManager == null)
			return;
		// Post data held on the spread control is used first; the event's own post data is the
		// fallback.
		Spread spread = (Spread) event.getSource();
		SpreadPostDataInfo data = spread.getPostDataInfo();
		if (data == null)
			data = event.getPostData();
		ISpreadContainer spreadContainer = null;
		if (plugin instanceof ISpreadBaseSupport)
			spreadContainer = ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
		List<LinkedHashMap<String, Object>> values = data.getValues();
		if (!canEdit(values, ebSpreadManager, spreadContainer)){
			return;
		}
        boolean valueUpdated = false;  //标记已update过cellValue
		// One timestamp is taken for the whole batch, so every cell edited together gets the same
		// "ut" value.
		long updateTime = System.currentTimeMillis();

		if (data.getValues() != null) {
			data.getValues().forEach(v -> {
                if (v.get("v") instanceof String) {
                    v.put("v", v.get("v").toString().trim());
                }
            });
			for (LinkedHashMap<String, Object> e : data.getValues()) {
				// Edits always go to sheet 0, addressed by the posted "r" and "c" indexes.
				ECell cell = ebSpreadManager.getEbook().getSheet(0)
						.getECell((int) e.get("r"), (int) e.get("c"));

				Object val = e.get("v");

				// Values of any other type leave the cell unchanged and do not count toward
				// "isValueUpdate".
				if (!(val instanceof Number || val instanceof String || val instanceof Character || val == null))
					continue;
                valueUpdated = true;
				if (val instanceof String) {
					val = val.toString().trim();
                    Date date = kd.epm.eb.common.utils.StringUtils.isDate((String) val);
                    // Blank text clears the cell. Text that parses as a date is turned into a
                    // number only when the cell's metric member has the DATE data type; otherwise
                    // the text is kept.
                    if (kd.epm.eb.common.utils.StringUtils.isEmpty((String) val)) {
						val =  null;
					} else if (date != null) {
						Map<String, String> memberMapByCell = getMemberMapByCell((int) e.get("r"), (int) e.get("c"), ebSpreadManager);
						String metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
						if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(metricMember)) {
							IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
							Member member = orCreate.getMember(SysDimensionEnum.Metric.getNumber(), metricMember);
                            if (member != null && MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype())) {
                                val = ConvertUtils.convertToOADate(date);
                            }
                            
						}
                    } else if ((cell instanceof StyleCell && "@".equals(((StyleCell) cell).getFormatter()))
                            || !isNotSupportExcelFormat((String) val)) {
                        // 文本格式或非金额格式的值保持原样
                    } else {
                        // Amount text becomes a BigDecimal only for CURRENCY or NONMONETARY
                        // metrics. Example: "(1,234.5)" loses its commas, is marked negative
                        // because of the leading "(", has its brackets removed to give "1234.5",
                        // and becomes -1234.5.
                        String metricNumber = null;
                        Map<String, String> memberMapByCell = getMemberMapByCell((int) e.get("r"), (int) e.get("c"),
                                ebSpreadManager);
                        if (memberMapByCell != null
                                && (metricNumber = memberMapByCell.get(SysDimensionEnum.Metric.getNumber())) != null) {
                            // Appending "" turns the stored data type, null included, into text
                            // for comparison with the enum indexes.
                            String metricDataType = ebSpreadManager.getMetricDatatypeMap().get(metricNumber) + "";
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)
                                    || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
                                String vdata = removeAmountSign((String) val);
                                boolean isNegative = vdata.startsWith("(");
                                String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",",
                                        "");

                                if (isNegative) {
                                    validateData = "-" + validateData;
                                }
                                // If the cleaned text is not a valid number, the original string
                                // is stored unchanged.
                                try {
                                    // 无法转换为数字时保留原值
                                    val = new BigDecimal(validateData);
                                } catch (Throwable e1) {
                                    // 保留原值
                                }
                            }
                        }
                    }

				}
				boolean needUpdateUi = false;
				boolean needUpdateFormula = false;
				if (plugin instanceof ISpreadBaseSupport) {
					// The listener sees the old and new values. It can cancel the edit (the old
					// value is kept), supply a replacement value, or ask for the cell to be
					// cleared. In each of these cases the result is pushed back to the grid.
					CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, cell);
					SpreadActionListener.class.cast(plugin).cellValueUpdate(cellValueEvent);

					if (cellValueEvent.isCancel()) {
						needUpdateUi = true;
						val = cell.getValue();
					} else if (cellValueEvent.getResetValue() != null) {
						needUpdateUi = true;
						val = cellValueEvent.getResetValue();
					} else if (cellValueEvent.isSetValueNull()) {
						// Clearing also removes the cell's formula on the client, by sending a
						// FormulaCell with a null formula.
						needUpdateUi = true;
						needUpdateFormula = true;
						val = null;
					}
		
				}

				// A cell going from a value to empty is recorded under the key "row + separator +
				// col" as data to delete.
				if (val == null && cell.getValue() != null) {
					ebSpreadManager.getToDeleteData().add(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
				}

				// A cell that gets a value again is taken off the delete list, so clearing a cell
				// and then refilling it deletes nothing.
				if (cell.getValue() == null && val != null) {
					ebSpreadManager.getToDeleteData().remove(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
				}

				cell.setValue(val);
				cell.setUserObject("ut", updateTime);

				// The grid is refreshed only when the listener changed the outcome; otherwise the
				// client already shows the typed value.
				if (spreadContainer != null && needUpdateUi) {
					spreadContainer.updateCellValue2(Lists.newArrayList(cell));
					if (needUpdateFormula) {
						spreadContainer.setFormula(Lists.newArrayList(new FormulaCell(cell, null)));
					}
				}
				
			}
		    // Clears the flag canEdit set for this edit. When canEdit rejects the edit, this line
		    // is not reached and "isAdjust" stays "1".
		    plugin.getView().getPageCache().remove("isAdjust");
		
		}
		
		IReportModelSupport.class.cast(plugin).cacheSpreadManager();
        // "1" when at least one posted value had a supported type, otherwise "0".
        plugin.getPageCache().put("isValueUpdate", valueUpdated?"1":"0");
	}

	/**
	 * Returns true straight away unless the approve-adjust service says this report is in
	 * adjustment. In that case, cells whose members are related to each other are refused as a
	 * group. Otherwise each cell is checked in turn, and the first one that fails stops the checks
	 * and shows its message.
	 */
	public boolean canEdit(List<LinkedHashMap<String, Object>> values,IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer){
		boolean canAdjust = true;
		try {
			IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
			Long modelId = ebSpreadManager.getModelobj().getId();
			// Calls the remote ApproveUtils service with the model id, the report process id and
			// the view, and uses its boolean result.
			boolean approveAdjust = (boolean)DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveUtils", "approveAdjust", new Object[]{modelId,ebSpreadManager.getReportProcessId(),plugin.getView()});
			if(approveAdjust){
				AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
				Long bizModelId = ebSpreadManager.getBusModelid();
				Long datasetId = ebSpreadManager.getDatasetid();
				// Cells that map to no members are left out of the relationship check.
				List<Map<String, String>> memberMapList = new ArrayList<Map<String, String>>(values.size());
				for (LinkedHashMap<String, Object> value : values) {
					Map<String, String> memberMap = getMemberMapByCell((int)value.get("r"), (int)value.get("c"), ebSpreadManager);
					if(memberMap != null && memberMap.size() > 0){
						memberMapList.add(memberMap);
					}
				}
				if(!AdjustServiceHelper.hasRelationShip(ebSpreadManager.getModelobj().getId(), memberMapList)) {
					for (LinkedHashMap<String, Object> value : values) { //遍历选中的单元格
						Map<String, String> memberMap = getMemberMapByCell((int) value.get("r"), (int) value.get("c"), ebSpreadManager);
						if (memberMap != null && memberMap.size() > 0) {
							//校验该单元格是否允许调整
							try {
								// canAdjust reports a refusal by throwing KDBizException, so the
								// catch block is where the rejection is decided.
								AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, memberMap, adjustParam, ebSpreadManager.getReportProcessId());
							} catch (KDBizException e) {
								canAdjust = false;
								plugin.getView().showTipNotification(e.getMessage());
								break;
							}
						}
					}
				}else{
					canAdjust = false;
					plugin.getView().showTipNotification(ResManager.loadKDString("当前单元格之间存在上下级关系，不允许同时进行调整","Fn_9","epm-eb-formplugin"));

				}
				// On rejection the grid gets the model's current values back, which undoes what
				// the user typed in the browser.
				if(!canAdjust && spreadContainer != null){
					List<ECell> cells = new ArrayList<ECell>(values.size());
					for (LinkedHashMap<String, Object> e : values) {
						ECell cell = ebSpreadManager.getEbook().getSheet(0)
								.getECell((int) e.get("r"), (int) e.get("c"));
						cells.add(cell);
					}
					spreadContainer.updateCellValue2(cells);
				}
				// Marks the page as being in an adjustment edit; cellValueUpdate removes the mark
				// after it applies the values.
				plugin.getView().getPageCache().put("isAdjust", "1");
			}
		} catch (Exception e) {
			// Any failure, the remote call included, reaches the caller as a KDBizException with
			// the original message.
			throw new KDBizException(e.getMessage());
		}

		return canAdjust;
	}

	/**
	 * 根据单元格序号获取该单元格所属的成员集合
	 */
	public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
		return ReportHelper.getMemberMapByCell(spreadManager, row, col);
	}


	/**
	 * Builds a LookUpDataArgs from the posted "lookupInfo" map and the cell's row and column.
	 * callPluginMethod is used directly, so "spreadF7LookUpData" does not need to be in
	 * CLIENT_METHODS.
	 */
	public void getLookupData(SpreadEvent event) {
		if (event.getPostData().getInvokeParams() == null)
			return;
		int r = (Integer) event.getPostData().getInvokeParams().get("r");
		int c = (Integer) event.getPostData().getInvokeParams().get("c");
		@SuppressWarnings("unchecked")
		Map<String, Object> lookupDataInfo = (Map<String, Object>) event.getPostData().getInvokeParams()
				.get("lookupInfo");
		LookUpDataArgs bean = new LookUpDataArgs();
		populateValues(bean, lookupDataInfo);
		bean.setR(r);
		bean.setC(c);
		// No lookup runs when the posted info gives no value.
		if (bean.getValue() != null)
			callPluginMethod("spreadF7LookUpData", bean);
	}

	/**
	 * BeanUtils copies each map entry onto the bean property of the same name. A setter that
	 * throws is logged with its real cause and rethrown as a RuntimeException.
	 */
	protected void populateValues(Object populateBean, Map<String, ? extends Object> values) {
		try {
			BeanUtils.populate(populateBean, values);
		} catch (InvocationTargetException | IllegalAccessException e) {
			if(e instanceof InvocationTargetException){
				log.error(((InvocationTargetException)e).getTargetException());
			}
			throw new RuntimeException(e);
		}
	}
}
