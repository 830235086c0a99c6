package kd.epm.eb.budget.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.util.GZIPUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
        ICommunicateBtwForm, MainPage {

	private static String[] savefields = { "id", "model", "templatecatalog", "templatetype", "number", "name" };

	/**
	 * 去掉前缀后解压文本，转为保持字段顺序的JSONObject
	 */
	private JSONObject toJsonObject(String orignalJson) {
		if (orignalJson == null) {
			return null;
		}
		// 去掉前6个字符后Base64解码并解压
		orignalJson = orignalJson.substring(6);
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(orignalJson)));
		LinkedHashMap<String, Object> orderedJsonObject = JSON.parseObject(ssjson, LinkedHashMap.class,
				Feature.OrderedField);
		JSONObject dataier123 = new JSONObject(true);

		dataier123.putAll(orderedJsonObject);
		return dataier123;
	}

	/**
	 * 设置锁定状态
	 */
	private void setTemplateLockedCellStatus(JSONObject dataTable) {
		if (dataTable == null) {
			return;
		}

		// Cells are matched to the dataTable by their row and column numbers as strings, so only
		// sheet 0 is synced and a row or column missing from the JSON leaves that cell's locked
		// flag unchanged.
		getSpreadModel().getBook().getSheet(0).iteratorCells(c -> {
			if (c == null) {
				return;
			}
			JSONObject rowCells = (JSONObject) dataTable.get(c.getRow() + "");
			if (rowCells == null || rowCells.get(c.getCol() + "") == null) {
				return;
			}
			JSONObject cell = (JSONObject) rowCells.get(c.getCol() + "");

			if (cell == null || cell.get("style") == null) {
				return;
			}
			if (cell.get("style") instanceof JSONObject) {/* JSONObject */
				JSONObject style = (JSONObject) cell.get("style");
				if (style == null || style.get("locked") == null) {
					return;
				}
				// A non-Boolean "locked" value fails this cast with a ClassCastException, and a
				// string style is skipped by the instanceof check.
				boolean locked = (Boolean) style.get("locked");
				c.getUserObject().put("locked", locked);

			}
		});
		// The spread model is cached again so later requests see the updated locked flags.
		cacheSpreadModel();
	}

	/**
	 * 数据区和浮动区以外有数据的单元格全部锁定
	 */
	public void lockStyleCellB4Save(JSONObject sheets) {
		// Only EPM templates are locked here; other applications return without changes.
		if (!isEPM()) {
			return;
		}
		TemplateModel templateModel = this.getTemplateModel();
		JSONObject currentSheet = sheets.getJSONObject(templateModel.getName());
		if (currentSheet == null) {
			return;
		}
		// The JSON is matched to the template by name, and a sheet with no "data" object throws a
		// NullPointerException before the null check.
		JSONObject currentTable = currentSheet.getJSONObject("data").getJSONObject("dataTable");
		if (currentTable == null) {
			return;
		}
		List<AreaRangeEntry> areaRangeEntries = this.getTemplateModel().getAreaRangeEntries();
		if (areaRangeEntries.isEmpty()) {
			return;
		}
		Set<String> dataRangePoint = new HashSet<>();
		for (AreaRangeEntry range : areaRangeEntries) {
			String area = range.getAreaRange();
			// Each range must have the form "A1:B5" with the start before the end; with a reversed
			// range the loops add no cells.
			String[] areas = area.split(":");
			Point startPoint = ExcelUtils.pos2Point(areas[0]);
			Point endPoint = ExcelUtils.pos2Point(areas[1]);
			for (int y = startPoint.y; y <= endPoint.y; y++) {
				for (int x = startPoint.x; x <= endPoint.x; x++) {
					// Keys use the same "row_col" form as the dataTable keys below, so for B3
					// (x=1, y=2) the key is "2_1" and the contains check finds it.
					dataRangePoint.add(y + "_" + x);
				}
			}
		}
		// Float (dynamic) ranges are treated as data area too, so their cells are never locked.
		for (PositionInfo positionInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo floatInfo : positionInfo.getBasePoints()) {
				String floatRange = floatInfo.getDynaRange();
				Point startPoint = ExcelUtils.pos2Point(floatRange.split(":")[0]);
				Point endPoint = ExcelUtils.pos2Point(floatRange.split(":")[1]);
				for (int y = startPoint.y; y <= endPoint.y; y++) {
					for (int x = startPoint.x; x <= endPoint.x; x++) {
						dataRangePoint.add(y + "_" + x);
					}
				}
			}
		}
		// 需要锁定的单元格
		List<String> lockedCellInfo = new LinkedList<>();
		JSONObject data = null;
		for (Iterator<Map.Entry<String, Object>> iterator = currentTable.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			String rowIndex = entry.getKey();
			for (Iterator<Map.Entry<String, Object>> colIterator = ((JSONObject) entry.getValue()).entrySet()
					.iterator(); colIterator.hasNext();) {
				Map.Entry<String, Object> colEntry = colIterator.next();
				String colIndex = colEntry.getKey();
				String pointStr = rowIndex + "_" + colIndex;
				if (dataRangePoint.contains(pointStr)) {
					continue;
				}
				// Only cells that carry a JSON value are locked; empty positions outside the areas
				// are left alone.
				data = (JSONObject) colEntry.getValue();
				if (data == null) {
					continue;
				}
				lockedCellInfo.add(pointStr);
			}
		}
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		for (String rowcolStr : lockedCellInfo) {
			String[] strs = rowcolStr.split("_");
			int row = Integer.parseInt(strs[0]);
			int col = Integer.parseInt(strs[1]);
			Cell cell = sheet.getCell(row, col);
			if (cell != null) {
				cell.getUserObject().put("locked", Boolean.TRUE);
			}
		}
		// The cache is written only when at least one cell changed.
		if (!lockedCellInfo.isEmpty()) {
			cacheSpreadModel();
		}

	}

	/**
	 * 添加默认的组织分配方案
	 */
	private void defautDistribu() {
		// One distribution record per model and template; an existing record is left as it is, so
		// running this again adds nothing.
		QFilter qf = new QFilter("model", "=", this.getModelId()).and("template", "=",
				Long.valueOf(this.template.getId()));
		// 分配是否已存在
		DynamicObject dis = QueryServiceHelper.queryOne("eb_distributionentity", "id", new QFilter[] { qf });
		if (null == dis) {
			QFilter orgqf = new QFilter("model", "=", this.getModelId()).and("number", "=", "Entity");
			// The default distribution uses the model's member numbered "Entity"; without it no
			// distribution is created.
			DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter[] { orgqf });
			if (null != org) {
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("eb_distributionentity");
				dd.set("model", this.getModelId());
				dd.set("template", this.template.getId());
				dd.set("entity", org.get("id"));
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_37", "epm-eb-budget"));
				SaveServiceHelper.save(new DynamicObject[] { dd });
			}
		}
	}

	/**
	 * Clears formulas from data-area cells that point at non-leaf or label members of the
	 * view-point, row or column dimensions, and returns true if any cell was cleared.
	 */
	private boolean correctAcctCellLeaf(SpreadManager spreadCopy) {
		Set<PositionInfo> infos = spreadCopy.getAreaManager().getPostionInfoSet();
		if (infos.isEmpty())
			return false;
		Recorder<Boolean> rtFlag = new Recorder<>(false);
		Map<String, Set<String>> map = getViewPointRowColNotLeafDimMem();
		Set<Point> firstfloatCells = Sets.newHashSet();
		// Row and column cells should carry one member for each dimension that is neither a page
		// nor a view-point dimension. For example, 10 model dimensions minus 3 page entries and 2
		// view-point entries gives 5.
		int pSize = this.getTemplateModel().getPagePropEntries().size()
				+ this.getTemplateModel().getPageDimensionEntries().size();
		int vSize = this.getTemplateModel().getViewPointDimensionEntries().size();
		int dimSize = DimensionServiceHelper.getDimensionNumListByModel(this.getModelId()).size(); // 系统维度个数
		Recorder<Integer> rowColSize = new Recorder<Integer>(dimSize - pSize - vSize);
		List<String> areas = new ArrayList<>(infos.size());
		for (PositionInfo info : infos) {
			areas.add(info.getAreaRange());
			String[] parea = info.getAreaRange().split(":");
			int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
			int[] pendXY = ExcelUtils.pos2XY(parea[1]);
			for (BasePointInfo baseInfo : info.getBasePoints()) {
				Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();
				String[] area = baseInfo.getDynaRange().split(":");
				int[] startXY = ExcelUtils.pos2XY(area[0]);
				// Direct 1 is handled column by column, with fixed members keyed by the offset
				// from the area's first column; any other direction is handled row by row.
				if (baseInfo.getDirect() == 1) {

					for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
						boolean isClear = false;
						// With no fixed members at all, every first float cell is still considered
						// for clearing.
						if (rcMems.size() == 0) {
							isClear = true;
						}
						if (rcMems.get(i - pstartXY[1]) != null) {
							for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
								String dimNum = iDimMember.getDimension().getNumber();
								String memNum = iDimMember.getNumber();
								// Every fixed member's dimension must be in the map built from the
								// view-point and row/column entries, or this throws a
								// NullPointerException.
								if (map.get(dimNum).contains(memNum)) {// 需要清除的公式
									isClear = true;
									break;
								}
							}
						}
						if (!isClear) {
							// Only cells in the first row or column of the float range whose
							// members are all leaves are kept from clearing.
							firstfloatCells.add(new Point(startXY[0], i));
						}
					}
					continue;
				}
				for (int i = pstartXY[0]; i <= pendXY[0]; i++) {
					boolean isClear = false;
					if (rcMems.size() == 0) {
						isClear = true;
					}
					if (rcMems.get(i - pstartXY[0]) != null) {
						for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
							String dimNum = iDimMember.getDimension().getNumber();
							String memNum = iDimMember.getNumber();
							if (map.get(dimNum).contains(memNum)) {// 需要清除的公式
								isClear = true;
								break;
							}
						}
					}
					if (!isClear) {
						firstfloatCells.add(new Point(i, startXY[1]));
					}
				}
			}

		}
		Set<Point> clearCells = Sets.newHashSet();
		List<Map<String, Object>> fCellValues = new ArrayList<>();
		List<Map<String, Object>> vCellValues = new ArrayList<>();
		spreadCopy.getBook().getSheet(0).iteratorCells(cell -> {
			if (!StringUtils.isEmpty(cell.getFormula())) {
				// 只处理数据区的单元格
				boolean isInarea = false;
				for (String a : areas) {
					// Any overlap with a template area counts; the loop does not stop at the first
					// match.
					if (ExcelUtils.isOverlap(a, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()))) {
						isInarea = true;
					}
				}
				if (!isInarea) {
					return;
				}
				Point p = new Point(cell.getCol(), cell.getRow());
				if (firstfloatCells.contains(p)) {
					return;
				}
				// A cell with the full set of row and column members is cleared only if one member
				// is non-leaf. A cell with a different member count loses its formula outright.
				if (cell.getMemberFromUserObject() != null
						&& cell.getMemberFromUserObject().size() == rowColSize.getRecord()) {
					for (IDimMember member : cell.getMemberFromUserObject()) {
						if (map.get(member.getDimension().getNumber()).contains(member.getNumber())) {
							clearCells.add(new Point(cell.getCol(), cell.getRow()));
							this.formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
							vCellValues.add(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
							cell.setFormula(null);
							cell.setValue(null);
							rtFlag.setRecord(true);
							return;
						}
					}
					return;
				}
				clearCells.add(new Point(cell.getCol(), cell.getRow()));
				this.formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
				vCellValues.add(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
				cell.setFormula(null);
				cell.setValue(null);
				rtFlag.setRecord(true);
			}
		});

		// The checks above ran on the copy; these matching cells are now cleared in the live
		// model, which is cached and pushed to the client before saving.
		if (!fCellValues.isEmpty()) {
			// 统一清理公式
			this.getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
				Point p = new Point(cell.getCol(), cell.getRow());
				if (clearCells.contains(p)) {
					cell.setFormula(null);
					cell.setValue(null);
				}
			});
			cacheSpreadModel();
			SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", fCellValues);
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread",
					Lists.newArrayList(vCellValues));
			invokeSaveEvent();
		}
		return rtFlag.getRecord();

	}

	/**
	 * 按维度编码返回视点维度和行列维度中非末级或纯标签成员的编码
	 */
	private Map<String, Set<String>> getViewPointRowColNotLeafDimMem() {

		Map<String, Set<String>> map = Maps.newHashMapWithExpectedSize(16);
		QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
		// Picks members that are non-leaf or stored as labels, for this model only.
		qf.add(new QFilter("isleaf", "=", Boolean.FALSE)
				.or(new QFilter("storagetype", "=", StorageTypeEnum.LABEL.getOIndex())));
		for (ViewPointDimensionEntry views : getTemplateModel().getViewPointDimensionEntries()) {
			Dimension dimension = views.getDimension();
			DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
					qf.toArray());
			Set<String> numbers = Sets.newHashSet();
			for (DynamicObject dy : doc) {
				numbers.add(dy.getString("number"));
			}
			// A dimension that appears in several entries is queried again each time and the
			// result replaces the earlier set.
			map.put(dimension.getNumber(), numbers);
		}

		for (AreaRangeEntry area : getTemplateModel().getAreaRangeEntries()) {
			for (ColDimensionEntry colDimEntry : area.getColDimEntries()) {
				Dimension dimension = colDimEntry.getDimension();
				DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
						qf.toArray());
				Set<String> numbers = Sets.newHashSet();
				for (DynamicObject dy : doc) {
					numbers.add(dy.getString("number"));
				}
				map.put(dimension.getNumber(), numbers);
			}

			for (RowDimensionEntry rowDimEntry : area.getRowDimEntries()) {
				Dimension dimension = rowDimEntry.getDimension();
				DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
						qf.toArray());
				Set<String> numbers = Sets.newHashSet();
				for (DynamicObject dy : doc) {
					numbers.add(dy.getString("number"));
				}
				map.put(dimension.getNumber(), numbers);
			}
		}
		return map;
	}

	private void checkTemplateCatalogExist(DynamicObject t) {
		Long templatecatalogid = t.getLong("templatecatalog");
		if (QueryServiceHelper.exists("eb_templatecatalog_bg", new QFilter[] { new QFilter("id", "=", templatecatalogid) }))
			return;
		// When the stored catalog no longer exists, the template falls back to the model's root
		// catalog, the one whose parent is 0.
		QFilter rootqfilter = new QFilter("parent", "=", 0L);
		QFilter modelqfilter = new QFilter("model", "=", t.getLong("model"));
		DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog_bg", "id", new QFilter[] { modelqfilter, rootqfilter });
		if (root == null)
			throw new KDBizException(ResManager.loadKDString("模板分类数据异常，请联系管理员修复数据。","MultiViewTemplateProcess_38", "epm-eb-budget"));
		templatecatalogid = root.getLong("id");
		t.set("templatecatalog", templatecatalogid);
	}

	private void saveOneIntoEbTemplate(DynamicObject t) {
		String templatetype = t.getString("templatetype");
		// Only template types "0" and "1" are mirrored into eb_templateentity_bg, and only when
		// the form belongs to the BGMD application.
		if (!"0".equals(templatetype) && !"1".equals(templatetype))
			return;
		if (!ApplicationTypeEnum.BGMD.getAppnum().equals(this.getView().getFormShowParameter().getAppId()))
			return;
		DynamicObject templateobj = ORM.create().newDynamicObject("eb_templateentity_bg");
		for (String savefield : savefields) {
			templateobj.set(savefield, t.get(savefield));
		}
		if ("1".equals(templatetype)) {
			// Type "1" is stored as "3" in the mirrored record.
			templateobj.set("templatetype", "3");
		}
		// The old row with the same id is deleted before saving, so the mirror holds one copy per
		// template id.
		DeleteServiceHelper.delete("eb_templateentity_bg",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(templateobj.getLong("id"))) });
		SaveServiceHelper.save(new DynamicObject[] { templateobj });

		if (!this.isEb()) {
			this.lockReport();
		}
	}

}
