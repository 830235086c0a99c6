package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener,
		ITemplateModelSupport, ApproveBillEditSupport {

	private Log logger = LogFactory.getLog(FixReportProcess.class);

	@Override
	public boolean beginSaveReportData() {
		// With no spread manager, template, or areas there is nothing to write, but success is
		// still reported.
		if (getSpreadManager() == null || getTemplateModel() == null
				|| getTemplateModel().getAreaRanges() == null || getTemplateModel()
				.getAreaRanges().isEmpty()) {
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0",
					"epm-eb-formplugin", new Object[0]));
			return true;
		}
		String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
		BigDecimal unit = null;
		// This local unit is never read; doSaveReportData computes its own scaling.
		if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
			unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
		}

		IEbSpreadManager ebSpreadManager = getSpreadManager();
		ebSpreadManager.getModelobj().getId();
		try {
			// The modified flag is cleared before saving, so it stays cleared even if the save
			// throws.
			setModified(false);
			Map<String, String> pageViewMemberMap = new HashMap<>(16);
			for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().
					entrySet()) {
				pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
			}

			boolean b = doSaveReportData(pageViewMemberMap);

			if (!b) {
				return b;
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
				return true;
			}
		} catch (KDBizException ex) {
			logger.error(ex);
			String errorCode = ex.getErrorCode().getCode();
			// A member-empty error returns false with a tip. Every other error is logged and
			// rethrown as an OLAP save failure.
			if (errorCode.equals("EB030001")) {
				getView().showTipNotification(ResManager.loadResFormat(
						"请检查维度成员数据，维度成员为空，%1", "FixReportProcess_6",
						"epm-eb-formplugin", ThrowableHelper.getMessage(ex)),
						10000);
				return false;
			} else {
				writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4",
						"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败"
						, "FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
				throw new KDBizException(ResManager.loadResFormat(
						"olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin",
						ThrowableHelper.getMessage(ex)));
			}
		} catch (Exception e) {
			logger.error(e);
			writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4",
					"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败"
					, "FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
			throw new KDBizException(ResManager.loadResFormat(
					"olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin",
					ThrowableHelper.getMessage(e)));
		}
	}

	/**
	 * Gathers every non-empty or deleted value cell into BGCells keyed by dimension number,
	 * records float-row member layouts, and saves both. It returns false when validation rejects
	 * the save.
	 */
	public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
		BigDecimal unit = null;
		BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
		// 区域起始位置 -> (浮动行偏移范围 -> 浮动序号)
		List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
		HashMap<String, Map<String, Integer>> floatMap = new HashMap<>(16);
		for (int i = 0; i < areaRanges.size(); i++) {
			IMultiAreaSetting iMultiAreaSetting = areaRanges.get(i);
			Map<String, Integer> temp = new HashMap<>(16);
			for (int j = 0; j < iMultiAreaSetting.getFloatInfos().size(); j++) {
				MultiAreaSetting.FloatInfo floatInfo = iMultiAreaSetting.getFloatInfos().get(j);
				// The key is "rowStartOffset:rowEndOffset" and maps to the float's position in the
				// area's float list. Cells are looked up with their "floatIndex" user object, so
				// that object must use the same format.
				temp.put(floatInfo.getRow_offset() + ":" + floatInfo.getRowEnd_offset() ,j);
			}
			floatMap.put(iMultiAreaSetting.getAreaRangeStart(),temp);

		}

		IEbSpreadManager ebSpreadManager = getSpreadManager();

		Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
		List<String> dimNumbers = dimensions.stream().map(e -> e.getNumber()).collect(Collectors.toList());
		List<BGCell> datas = new LinkedList<>();
		// 浮动成员被修改时，按修改前的成员组合生成的数据
		List<BGCell> toResetDatas = new LinkedList<>();
		FixReportProcessValidate.Builder processValidate = new FixReportProcessValidate.Builder(getView(), datas);
		List<FloatRows> floatRowsList = new ArrayList<>(16);
		for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
			List<BGCell> tempCells = new LinkedList<>();

			Map<String, Integer> indexMap = floatMap.get(multiAreaManager.getAreaIndex());

			ISheet sheet = multiAreaManager.getData().getDataSheet();
			int floatOnWhere = multiAreaManager.getFloatonWhere();
			Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
			Set<String> updatedData = multiAreaManager.getUpdatedData();
			int realMaxRows = sheet.getRealMaxRows();
			int realMaxCols = sheet.getRealMaxCols();
			// Deleted coordinates can lie past the current sheet size once rows are removed, so
			// the scan bounds grow to reach them.
			if (toDeleteRowCols != null) {
				for (String rcs : toDeleteRowCols) {
					// Entries are "row&col"; the split assumes both parts are integers and throws
					// on anything else.
					String[] rc = rcs.split("&");
					int dRow = Integer.parseInt(rc[0]);
					int dCol = Integer.parseInt(rc[1]);
					if (dRow > realMaxRows) {
						realMaxRows = dRow;
					}
					if (dCol > realMaxCols) {
						realMaxCols = dCol;
					}
				}
			}
			Integer floatIndex = null;
			for (int row = sheet.getValueAreaRowStart(); row <= realMaxRows; row++) {
				Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
				if (rowdims == null || rowdims.size() == 0) {
					continue;
				}
				Map<String, String> updatedDimMembers = new HashMap<>(16);
				Map<String, String> loadedDimMembers = new LinkedHashMap<>(16);
				String dimNumber = null;
				if (floatOnWhere == 0) {
					List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
					List<String> tempMember = new ArrayList<>(16);
					List<String> tempDim = new ArrayList<>(16);
					boolean isFloatRow = false;
					for (ECell rowCell : rowCells) {
						if (rowCell.isFloatCell()) {
							if (rowCell.getUserObject("floatIndex") != null) {
								// floatIndex is only reassigned when the cell carries one, so a
								// row without it reuses the value from an earlier row of this
								// area.
								floatIndex = indexMap.get(rowCell.getUserObject("floatIndex"));
							}
							isFloatRow = true;
							Object numberLoaded;
							if ((numberLoaded = rowCell.getUserObject("numberLoaded")) != null
									&& (dimNumber = (String) rowCell.getUserObject("dimNumber")) != null) {
								loadedDimMembers.put(dimNumber, (String) numberLoaded);
								// The loaded member is recorded as changed only when the row is in
								// the updated set and the member differs from the current one.
								if (updatedData.contains(String.valueOf(row)) &&
										!numberLoaded.equals(rowCell.getUserObject("number"))) {
									updatedDimMembers.put(dimNumber, (String) numberLoaded);
								}
							}
							if (((String) rowCell.getUserObject("number")) != null) {
								tempMember.add((String) rowCell.getUserObject("number"));
								if (StringUtils.isNotEmpty(dimNumber)) {
									tempDim.add(dimNumber);
								}
							}
						}
					}


					if (tempMember.size() > 0 && isFloatRow) {
						FloatRows floatRows;
						boolean isinclude = false;
						for (FloatRows floatRows1 : floatRowsList) {
							// Rows with the same area and float sequence are collected under one
							// FloatRows entry. The == compares seq with an Integer, and unboxing a
							// null floatIndex would throw.
							if (floatRows1.getSeq() == floatIndex && floatRows1.getNumber().equals(multiAreaManager.getAreaIndex())) {
								FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
								floatRow.setColItems(tempMember);
								floatRows1.getFloatRows().add(floatRow);
								isinclude = true;
								break;
							}
						}
						// A float row seen before any floatIndex was found is not recorded.
						if ((!isinclude && floatIndex != null)) {
							floatRows = new FloatRows(multiAreaManager.getAreaIndex(), floatIndex, tempDim);
							FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
							floatRow.setColItems(tempMember);
							List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
							if (floatRows1 == null) {
								floatRows1 = new ArrayList<>(16);
								floatRows1.add(floatRow);
								floatRows.setFloatRows(floatRows1);
							} else {
								floatRows.getFloatRows().add(floatRow);
							}
							floatRowsList.add(floatRows);
						}
					}
				}
				for (int col = sheet.getValueAreaColStart(); col <= realMaxCols; col++) {
					Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
					if (coldims == null || coldims.size() == 0) {
						continue;
					}
					ECell cell = sheet.getECellNotAdd(row, col);
					// A deleted cell is kept even with a null value so that the null is written to
					// OLAP and clears the stored data.
					boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
					if (!isdelete && (cell == null || cell.getValue() == null)) {
						continue;
					}

					if (TemplateHelper.checkPropertyCell(cell)) {
						continue;
					}
					// Each cell gets its own copy of the page members, so the per-cell puts below
					// do not leak into the next cell.
					BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));
					String metricNumber = null;

					for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().
							entrySet()) {
						if ("Metric".equals(pageviewdim.getKey())) {
							metricNumber = pageviewdim.getValue().getNumber();
						}
						data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
					}

					// Area page dimensions are applied after the global ones, so they override the
					// same keys, including the metric used for unit lookup.
					for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().
							entrySet()) {
						if ("Metric".equals(areapageviewdim.getKey())) {
							metricNumber = areapageviewdim.getValue().getNumber();
						}
						data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
					}

					boolean needContinue = false;

					String memNumber = null;
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember == null) {
							// 删除的浮动行取加载时的成员
							if(isdelete && (memNumber = loadedDimMembers.get(stringCellDimMemberEntry.getKey())) != null) {
							} else {
								needContinue = true;
								break;
							}
						}else {
							memNumber = cellDimMember.getDimMemberNumber();
						}
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
						data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
					}
					if (needContinue) {
						continue;
					}
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember == null) {
							needContinue = true;
							break;
						}
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
						data.getMemberMap().put(stringCellDimMemberEntry.getKey(),
								cellDimMember.getDimMemberNumber());
					}
					if (needContinue) {
						continue;
					}
					Object value = cell!=null ? cell.getValue() : null;
					// Only numeric values are scaled. A metric whose setting has p1 false and a
					// non-null p2 uses that factor in place of the template unit. For example,
					// unit 10^4 turns 3.5 into 35000.
					if (value instanceof BigDecimal) {
						unit = templateUnit;
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						if (unitSetting != null) {
							if (Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
								unit = unitSetting.p2;
							}
						}
						if (unit != null) {
							value = ((BigDecimal) value).multiply(unit);
						}
					}
					data.setValue(value);
					if(cell != null){
						data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
					}

					datas.add(data);
					tempCells.add(data);
					if (updatedDimMembers.size() > 0) {
						// Copies the final member map and swaps in the members the float row had
						// when loaded, giving the old combination's cell; it has no value set.
						BGCell toResetData = new BGCell(new HashMap<>(data.getMemberMap()));
						updatedDimMembers.forEach((k, v) -> {
							toResetData.getMemberMap().put(k, v);
						});
						toResetDatas.add(toResetData);
					}
				}
				if (loadedDimMembers.size() > 0) {
					Collection<String> values = loadedDimMembers.values();
					StringJoiner joiner = new StringJoiner("#");
					values.forEach(t->{
						joiner.add(t);
					});
				}
			}
			// Duplicate and validation checks run only for row-floating areas and only when the
			// save came from the toolbar click.
			if (0 == floatOnWhere && "true".equals(getView().getPageCache().get("isFromItemClickSave"))){
				processValidate.multiAreaManager(multiAreaManager).refreshedRows(getRefreshedRows()).build().validate();
			}
			// The sheet is marked unchanged before OLAP saving, so a later exception leaves it
			// flagged as saved.
			multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
		}

		FixReportProcessValidate build = processValidate.build();

		build.joinerRepeatHandler();

		boolean bol = build.isFromItemClickSave();
		// Float rows are cached even when validation stops the save.
		getPageCache().put("floatMembers", SerializationUtils.serializeToBase64(floatRowsList));
		// A false result skips the float-info persistence and the OLAP write entirely.
		if (!bol){
			return bol;
		}
		saveFloatInfo(floatRowsList);
		if(toResetDatas.size() > 0) {
			// 用户已录入的成员组合不再重置
			Map<String, List<BGCell>> userInputDatas = datas.stream().collect(Collectors.groupingBy((e) -> e.getKey(dimNumbers)));
			// A reset cell whose member key matches a cell already collected from the sheet is
			// dropped, so the value typed in the sheet is not overwritten by the reset.
			toResetDatas.removeIf(e -> userInputDatas.containsKey(e.getKey(dimNumbers)));
			datas.addAll(toResetDatas);
		}
		if(!datas.isEmpty()) {
			saveToOlap(datas);
		}
		return true;
	}

	/**
	 * Stores the serialized float rows for the current report and page member key, creating the
	 * record on first save.
	 */
	private void saveFloatInfo(List<FloatRows> floatRowsList) {
		Long taskProId = getCurrentReportId();
		String pageMembersKey = getPageMembersKey();
		QFilter filter = new QFilter("reportid", "=", taskProId);
		// The filter uses "like" with the page member key; without wildcards it matches the key
		// only if the database treats it as plain equality.
		filter.and(new QFilter("memberkey", "like", pageMembersKey));

		// There is one record per report and page member combination. If none exists, a new one is
		// created with creator and model set once.
		boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());
		DynamicObject dynamicObject;
		if (exists) {
			dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember",
					"id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey",
					filter.toArray());
		} else {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
			dynamicObject.set("creater", UserUtils.getUserId());
			dynamicObject.set("createdate", TimeServiceHelper.now());
			dynamicObject.set("modelid", getTemplateModel().getModelId());
			dynamicObject.set("reportid", taskProId);
		}

		distinctFloatMember(floatRowsList);

		// Saved history ordering is merged only when the save did not come from the toolbar click,
		// such as an import.
		if ("false".equals(getPageCache().get("isFromItemClickSave"))){
			importHandleHistorySortInfo(floatRowsList);
		}

		dynamicObject.set("modifier", UserUtils.getUserId());
		dynamicObject.set("modifydate", TimeServiceHelper.now());
		dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList));
		dynamicObject.set("memberkey", pageMembersKey);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	private void distinctFloatMember(List<FloatRows> floatRowsList) {
		if (CollectionUtils.isNotEmpty(floatRowsList)){
			for (FloatRows floatinfo : floatRowsList) {
				List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
				for (int i = 0; i< floatRows.size(); i++){
					for (int j = i+1; j< floatRows.size(); j++){
						if (floatRows.get(i).equals(floatRows.get(j))){
							// Removes the earlier of two equal rows, so the last occurrence keeps
							// its position; the index steps back because the list shifted left
							// after removal.
							floatRows.remove(i);
							--i;
							break;
						}
					}
				}
			}
		}
	}

	private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
		List<FloatRows> floatMemberInfo = getFloatMemberInfo();
		if (CollectionUtils.isEmpty(floatMemberInfo)){
			return;
		}
		for (FloatRows historyRow : floatMemberInfo) {

			for (FloatRows floatRow : floatRows) {

				if (historyRow.equals(floatRow)) {
					List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
					List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
					// Stored rows that also appear in the import are dropped first, so a row never
					// appears twice once the history is prepended.
					historyFloatRow.removeAll(importFloatRow);
					// History rows go ahead of the imported ones, keeping the previously saved
					// order and appending new rows after it.
					importFloatRow.addAll(0, historyFloatRow);
				}
			}
		}

	}

}
