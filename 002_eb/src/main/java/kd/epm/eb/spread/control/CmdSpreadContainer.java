/*
 * Records spreadsheet commands as an ordered list of one-entry maps. Each entry's key names a
 * client-side operation and its value holds the parameters. Most methods build the parameters from
 * plain maps, lists or the given domain objects and then append exactly one entry to cmdList. Some
 * append two entries or none at all: many of them return without adding anything when their input
 * is null or empty. Methods that expect an answer put "callback" set to "invokeAction" and the
 * name of the method to call back into their parameters. getCmdList hands out that same list, so
 * the order of calls is the order of the entries.
 */
package kd.epm.eb.spread.control;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.spread.command.rangedefined.ButtonCell;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ComboboxCell;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.CustomFormula;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.rule.ConditionFormatParameter;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 用于存储前台命令，在CmdSpreadContainer中存储前台命令
 */
public class CmdSpreadContainer implements ISpreadContainer, Serializable{
	private static final long serialVersionUID = -8272450388102971374L;
	/**
	 * Holds the recorded commands, oldest first. Each element comes from ImmutableMap.of with a
	 * single key and value. Guava's ImmutableMap rejects null values, so any method here that
	 * passes a caller's argument straight in as the value throws NullPointerException when that
	 * argument is null.
	 */
	private List<Map<String, Object>> cmdList = new ArrayList<>(64);

	/**
	 * Returns the live list rather than a copy, so anything a caller clears or adds here changes
	 * what the container holds.
	 */
	public List<Map<String, Object>> getCmdList() {
		return cmdList;
	}

	@Override
	public void callbackAction(String plugin_methodname) {
		// The parameter map pairs the fixed "invokeAction" callback with the method name to
		// invoke. getSpreadJson, getColumnsWidth, getRowsHeight and other request methods use the
		// same pair.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", plugin_methodname);
		cmdList.add(ImmutableMap.of(
				SpreadProperties.CallBackActionMethod.CALLBACKACTION.k(),
				params));
	}

	
	@Override
	public void rebuildSpread(String json) {
		// The whole JSON string becomes the entry value. A null json fails inside ImmutableMap.of.
		cmdList.add(ImmutableMap.of(
				SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), json));
	}
	
	@Override
	public void appendRowCols(int rows, int cols) {
		// Rows and columns become separate entries, rows first, and only a positive count produces
		// one. For example rows=3, cols=0 gives the single entry appendRows {count:3}, and zero or
		// negative values for both add nothing.
		if (rows> 0){
			Map<String, Integer> rowcounts =  new HashMap<>();
			rowcounts.put("count", rows);
			cmdList.add(ImmutableMap.of(
					"appendRows",rowcounts));
		}
		if (cols > 0){
			Map<String, Integer> colcounts =  new HashMap<>();
			colcounts.put("count", cols);
			cmdList.add(ImmutableMap.of(
					"appendCols",colcounts));
		}
	}

	@Override
	public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
		// The index list is sorted from highest to lowest in place before it is sent. For example
		// [2,7,5] becomes [7,5,2]. The caller's list is therefore reordered and must be
		// modifiable. In this overload "status" is the string "true".
		if (rowindexs != null && rowindexs.size() > 0){

			rowindexs.sort((v1, v2) -> v2 - v1);

			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("status","true");
			parasmap.put("data", rowindexs);
			cmdList.add(ImmutableMap.of(
					"deleteRow",parasmap));
		}



		// Column indexes are handled the same way as rows and go into a separate deleteCol entry
		// after the deleteRow entry.
		if (colindexs != null && colindexs.size() > 0){

			colindexs.sort((v1, v2) -> v2 - v1);

			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("status","true");
			parasmap.put("data", colindexs);
			cmdList.add(ImmutableMap.of(
					"deleteCol",parasmap));
		}
	}

	/**
	 * Describes one contiguous block instead of an index list: "data" is a one-element list
	 * holding {index, count}, and "status" is a Boolean here. For example index=4, count=2,
	 * isRow=true gives deleteRow {status:true, data:[{index:4,count:2}]}.
	 */
	@Override
	public void deleteRowCol(int index, int count, boolean isRow) {
		// The LinkedHashMap keeps "status" ahead of "data" in the payload.
		LinkedHashMap<String, Object> parasmap = new LinkedHashMap<>(16);

		Map<String, Object> data = new HashMap<>();
		data.put("index", index);
		data.put("count", count);

		parasmap.put("status", true);
		parasmap.put("data", Collections.singletonList(data));

		if (isRow) {
			cmdList.add(ImmutableMap.of(
					"deleteRow", parasmap));
		} else {
			cmdList.add(ImmutableMap.of(
					"deleteCol", parasmap));
		}
	}

	/**
	 * Unlike deleteRowCol, the indexes are sent in the caller's order without sorting, and no
	 * copyStyle key is included.
	 */
	@Override
	public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
		if (rowindexs != null && rowindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("status","true");
			parasmap.put("data", rowindexs);
			cmdList.add(ImmutableMap.of(
					"insertRow",parasmap));
		}
		if (colindexs != null && colindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("status","true");
			parasmap.put("data", colindexs);
			cmdList.add(ImmutableMap.of(
					"insertCol",parasmap));
		}
	}
	
	/**
	 * Same as the two-list insert, except that every payload also carries the copyStyle flag. A
	 * null or empty list still skips its entry.
	 */
	@Override
	public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs,boolean copyStyle) {
		if (rowindexs != null && rowindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("copyStyle", copyStyle);
			parasmap.put("status","true");
			parasmap.put("data", rowindexs);
			cmdList.add(ImmutableMap.of(
					"insertRow",parasmap));
		}
		if (colindexs != null && colindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("copyStyle", copyStyle);
			parasmap.put("status","true");
			parasmap.put("data", colindexs);
			cmdList.add(ImmutableMap.of(
					"insertCol",parasmap));
		}
	}


	@Override
	public void setColumnsWidth(List<Integer> colindexs ,int width) {
		// An empty or null column list records nothing. Otherwise a single width applies to every
		// listed column.
		if (colindexs == null || colindexs.size() == 0 ){
			return;
		}
		Map<String, Object> parasmap =  new HashMap<>();
		parasmap.put("index", colindexs);
		parasmap.put("num", width);
		cmdList.add(ImmutableMap.of(
				SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(),parasmap));
	}

	@Override
	public void setRowsHeight(List<Integer> rowindexs,int height) {
		// An empty or null row list records nothing. Otherwise a single height applies to every
		// listed row.
		if (rowindexs == null || rowindexs.size() == 0 ){
			return;
		}
		Map<String, Object> parasmap =  new HashMap<>();
		parasmap.put("index", rowindexs);
		parasmap.put("num", height);
		cmdList.add(ImmutableMap.of(
				SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k(),parasmap));
	}
	
	@Override
	public void lockCells(List<CellArea> paras) {
		// Nothing is recorded for a null or empty list. Otherwise the list itself is the payload
		// under the lock-cell key.
		if (paras == null || paras.size() == 0 ){

			return;

		}
		cmdList.add(ImmutableMap.of(
				SpreadProperties.LockCellMethod.LOACKCELL.k(), paras));

	}

	@Override
	public void lockECells(List<ECell> paras) {
		// Shares the lock-cell key with lockCells. Each ECell is turned into a one-by-one
		// CellArea, so a cell at row 3, column 5 becomes CellArea(3, 5, 1, 1).
		if (paras == null || paras.size() == 0 ){

			return;

		}
		List<CellArea> areas = new ArrayList<>(paras.size());
		for (ECell para : paras) {
			areas.add(new CellArea(para.getRow(), para.getCol(), 1, 1));
		}
		cmdList.add(ImmutableMap.of(
				SpreadProperties.LockCellMethod.LOACKCELL.k(), areas));
	}

	@Override
	public void unlockCells(List<CellArea> paras) {
		// The mirror of lockCells: an empty or null list records nothing, otherwise the list is
		// sent as is under the unlock key.
		if (paras == null || paras.size() == 0 ){

			return;

		}
		cmdList.add(ImmutableMap.of(
				SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), paras));
	}

	@Override
	public void lockSheets(List<String> sheetnames) {
		// A size of zero or less means empty, so a null or empty list of sheet names records
		// nothing.
		if (sheetnames == null || sheetnames.size() <= 0 ){

			return;

		}
		cmdList.add(ImmutableMap.of(
				SpreadProperties.LockSheetMethod.LOACKSHEET.k(), sheetnames));
	}

	@Override
	public void unlockSheets(List<String> sheetnames) {
		// The mirror of lockSheets, with the same empty-list rule.
		if (sheetnames == null || sheetnames.size() <= 0 ){

			return;

		}
		cmdList.add(ImmutableMap.of(
				SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.k(), sheetnames));
	}
	
	@Override
	public void updateCellValue2(List<ECell> cells) {
		// There is no null check, so a null list throws here. An empty list still records an
		// update entry with an empty parameter list.
		List<Map<String, Object>> parameters  = new ArrayList<>(cells.size());
		for (ECell cell : cells) {
			// Each cell becomes a map of its row, column and value under the R, C and V keys from
			// SpreadProperties.
			Map<String, Object> valMap = new HashMap<>();
			valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
			valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
			valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
			parameters.add(valMap);
		}
		cmdList.add(ImmutableMap.of(SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), parameters));
	}
	
	@Override
	public void updateCellValue(List<Map<String, Object>> parameters) {
		// The caller builds the row, column and value maps itself. They go out under the same
		// update key as updateCellValue2 without any check.
		cmdList.add(ImmutableMap.of(SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), parameters));
	}
	
	@Override
	public void setSpan(List<CellArea> areas) {
		// A null or empty list records nothing. Otherwise the areas are wrapped under "range".
		if (areas == null || areas.size() <= 0){

			return;

		}
		Map<String, Object> parasmap =  new HashMap<>();
		parasmap.put("range", areas);
		cmdList.add(ImmutableMap.of("setSpan", parasmap));
	}
	
	@Override
	public void setCellStyle(List<AreasStyle> areasStyles) {
		// The styles are turned into range and style pairs by packageAreaStyles. That method
		// returns null when no entry survives its filtering, and then nothing is recorded.
		if (areasStyles == null || areasStyles.size() == 0 ){

			return;

		}
		Object paras = packageAreaStyles(areasStyles);
		if (paras != null){
			cmdList.add(ImmutableMap.of(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), paras));

		}
	}
	
	@Override
	public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
		// The insertion order of keys (range, index, count, styleIndex, allowSize) is kept by
		// LinkedHashMap. isrow only chooses which of the two field-insert keys is used.
		Map<String, Object> parasmap = new LinkedHashMap<>();
		parasmap.put("range", range);
		parasmap.put("index", index);
		parasmap.put("count", count);
		parasmap.put("styleIndex", styleIndex);
		parasmap.put("allowSize", allowSize);
		if (isrow){
			cmdList.add(ImmutableMap.of(SpreadProperties.FieldInsertMethod.FIELDINSERTROW.k(), parasmap));

		} else {
			cmdList.add(ImmutableMap.of(SpreadProperties.FieldInsertMethod.FIELDINSERTCOL.k(), parasmap));
		}
	}

	@Override
	public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
		// Defaults allowSize to true.
		fieldInsertRowCol(range,index,count,styleIndex,isrow,true);
	}

	@Override
	public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
		Map<String, Object> parasmap = new LinkedHashMap<>();
		// Copies only the four coordinates (r, c, rc, cc) of the given area into a new CellArea,
		// so only those values reach the payload. A null range throws here.
		CellArea range01 = new CellArea(range.getR(), range.getC(), range.getRc(), range.getCc());
		parasmap.put("range", range01);
		parasmap.put("index", index);
		parasmap.put("count", count);
		if (isrow){
			cmdList.add(ImmutableMap.of(SpreadProperties.FieldDelMethod.FIELDDELROW.k(), parasmap));

		} else {
			cmdList.add(ImmutableMap.of(SpreadProperties.FieldDelMethod.FIELDDELCOL.k(), parasmap));
		}
	}
	
	@Override
	public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
		// Defaults quickAddNew to false.
		setFListCells(cells,fuzzyQuery,combobox,false);
	}

	@Override
	public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
		// Only row and column are taken from each cell. A null list throws at cells.size().
		List<Map<String, Integer>> celllist = new ArrayList<>(cells.size());
		for (ECell cell : cells) {
			Map<String, Integer> cellmap = new HashMap<>();
			cellmap.put("r", cell.getRow());
			cellmap.put("c", cell.getCol());
			celllist.add(cellmap);
		}
		Map<String, Object> parasmap = new LinkedHashMap<>();
		parasmap.put("cell", celllist);
		// selectType is 0 for fuzzy query and 1 otherwise, and dst is 1 for combobox and 0
		// otherwise. For example fuzzyQuery=true, combobox=false gives selectType 0 and dst 0.
		parasmap.put("selectType", fuzzyQuery ? 0 : 1);//select
		parasmap.put("dst", combobox? 1: 0);//combox
		parasmap.put("showAddBtnWhenNoData", quickAddNew);
		cmdList.add(ImmutableMap.of(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), parasmap));
	}

	@Override
	public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
		// Sends the areas themselves under "cell" rather than single cells, and has no
		// showAddBtnWhenNoData key.
		Map<String, Object> parasmap = new LinkedHashMap<>();
		parasmap.put("cell", cellAreas);
		parasmap.put("selectType", fuzzyQuery ? 0 : 1);//select
		parasmap.put("dst", combobox? 1: 0);//combox
		cmdList.add(ImmutableMap.of(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), parasmap));
	}

	@Override
	public void setComboCell(List<ComboboxCell> comboboxCells) {
		// The list goes in unchanged, and a null list fails in ImmutableMap.of. The next three
		// methods follow the same pattern with their own keys.
		cmdList.add(ImmutableMap.of("setComboCell", comboboxCells));
	}

	@Override
	public void setBtnCell(List<ButtonCell> buttonCells) {
		cmdList.add(ImmutableMap.of("setBtnCell", buttonCells));
	}

	@Override
	public void setCustomBtnCell(List<ButtonCell> buttonCells) {
		cmdList.add(ImmutableMap.of("setCustomBtnCell", buttonCells));
	}

	@Override
	public void setCellTag(List<RedPointCell> redPointCells) {
		cmdList.add(ImmutableMap.of("setCellTag", redPointCells));
	}
	
	@Override
	public void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol) {

	}
	
	@Override
	public void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {

	}
	
	@Override
	public void resetCell(List<CellArea> areas) {
		// Has no empty check, so an empty list still records a resetCell entry.
		Map<String, Object> parasmap = new HashMap<>();
		parasmap.put("range", areas);
		cmdList.add(ImmutableMap.of("resetCell", parasmap));
	}
	
	@Override
	public void getSpreadJson(String callBack_MethodName) {
		// The parameter map has the same shape as callbackAction's, but it is stored under the
		// get-spread-JSON key.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", callBack_MethodName);
		cmdList.add(ImmutableMap.of(SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), params));

	}
	
	
	@Override
	public void getRangeStyles(List<Object> area, String si,  String callBack_MethodName) {
		// The parameters sit in a one-element list rather than being sent as a bare map, and the
		// sheet index si is passed as a string here.
		Map<String, Object> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("range", area);
		params.put("si", si);
		params.put("invokemethod", callBack_MethodName);
		cmdList.add(ImmutableMap.of("getRangeStyles", Lists.newArrayList(params)));

	}
	@Override
	public void getLockedCells(boolean compression, String si,  String callBack_MethodName) {
		// Has the same one-element-list shape as getRangeStyles, with a compression flag in place
		// of a range.
		Map<String, Object> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("compression", compression);
		params.put("si", si);
		params.put("invokemethod", callBack_MethodName);
		cmdList.add(ImmutableMap.of("getLockedCells", Lists.newArrayList(params)));
	}

	@Override
	public void setLookupData(ECell cell, Object data) {
		// The data object can be anything, including null, because it sits inside a LinkedHashMap
		// rather than directly in the ImmutableMap.
		Map<String, Object> parasmap = new LinkedHashMap<>();
		parasmap.put("r", cell.getRow());
		parasmap.put("c", cell.getCol());
		parasmap.put("data", data);
		cmdList.add(ImmutableMap.of("setLookupData", parasmap));
	}

	@Override
	public void setCustomFormulaCell(List<ECell> cells) {
		// Each cell is reduced to an ordered {r, c} map. A null list throws at cells.size().
		List<Object> paraslist = new ArrayList<>(cells.size());
		for (ECell cell : cells) {
			Map<String, Integer> parasmap = new LinkedHashMap<>();
			parasmap.put("r", cell.getRow());
			parasmap.put("c", cell.getCol());
			paraslist.add(parasmap);
		}
		// An empty cell list records nothing.
		if (paraslist.size() > 0){
			Map<String, Object> cellsmap = new HashMap<>();
			cellsmap.put("cell", paraslist);
			cmdList.add(ImmutableMap.of(SpreadProperties.SetCustomFormulaCellMethod.SETCUSTOMFORMULACELL.k(), cellsmap));
		}
	}

	@Override
	public void setAllCustomFormulaCell() {
		cmdList.add(ImmutableMap.of("setAllCustomFormulaCell", ""));
	}

	@Override
	public void registerCustomFormula(List<CustomFormula> customFormulas) {
		// The list goes in unchanged as the registration payload, so a null list fails in
		// ImmutableMap.of.
		cmdList.add(ImmutableMap.of(SpreadProperties.RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), customFormulas));

	}

	@Override
	public void setFormula(List<FormulaCell> formulaCells) {
		// Same pass-through rule as registerCustomFormula.
		cmdList.add(ImmutableMap.of(SpreadProperties.SetFormulaMethod.SETFORMULA.k(), formulaCells));
	}

	@Override
	public void setSelections(CellArea cellArea, boolean triggerSel) {
		// Flattens the area into r, c, rc and cc keys next to triggerSel, so a null area throws
		// here.
		Map<String, Object> params = new HashMap<>(16);
		params.put("r", cellArea.getR());
		params.put("c", cellArea.getC());
		params.put("rc", cellArea.getRc());
		params.put("cc", cellArea.getCc());
		params.put("triggerSel", triggerSel);
		cmdList.add(ImmutableMap.of(SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), params));
	}
	@Override
	public void setSelections(CellArea cellArea) {
		// This overload sends the CellArea object itself, with no triggerSel key.
		cmdList.add(ImmutableMap.of(SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), cellArea));
	}

	@Override
	public void exportExcelFile(String fileName) {
		// The only parameter is the file name, and a null name is allowed inside the HashMap.
		Map<String, String> parasmap = new HashMap<>();
		parasmap.put("fileName", fileName);
		cmdList.add(ImmutableMap.of(SpreadProperties.ExportExcelFileMethod.EXPORTEXCELFILE.k(), parasmap));
	}

	
	@Override
	public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
		// Both lists must be non-null because their sizes are read at once. Lock entries come
		// first with isLock 1, followed by unlock entries with isLock 0. For example lockItems [A]
		// and unlockItems [B] give [{name:A's number, isLock:1}, {name:B's number, isLock:0}].
		List<Object> locks = new ArrayList<>(lockItems.size() + unlockItems.size());

		for (ToolBarItemsEnum lockItem : lockItems) {
			Map<String, Object> lockmap = new LinkedHashMap<>();
			lockmap.put("name", lockItem.getNumber());
			lockmap.put("isLock", 1);
			locks.add(lockmap);
		}

		for (ToolBarItemsEnum lockItem : unlockItems) {
			Map<String, Object> lockmap = new LinkedHashMap<>();
			lockmap.put("name", lockItem.getNumber());
			lockmap.put("isLock", 0);
			locks.add(lockmap);
		}
		// Nothing is recorded when both lists are empty.
		if (locks.size() > 0){
			cmdList.add(ImmutableMap.of(SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), locks));
		}
	}


	@Override
	public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
		// The per-item entries from both lists are collected here and recorded together as one
		// entry at the end.
		List<Object> paraslist = new ArrayList<>();
		if (showItems != null && showItems.size() > 0) {
			// The list's size is compared with the number of enum constants, not its contents.
			// When they are equal, a single entry without names is recorded at once in place of
			// per-item entries.
			if (showItems.size() == ContextMenuItemsEnum.values().length){
				Map<String, Object> lockmap = new HashMap<>();
				lockmap.put("isHide", 0);
				cmdList.add(ImmutableMap.of(SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), lockmap));
			} else {
				for (ContextMenuItemsEnum showItem : showItems) {
					Map<String, Object> lockmap = new LinkedHashMap<>();
					lockmap.put("name", showItem.getNumber());
					lockmap.put("isHide", 0);
					paraslist.add(lockmap);
				}
			}
		}
		if (hideItems != null && hideItems.size() > 0) {
			// Uses the same size rule for hiding. Its global entry carries "1" as a string, while
			// the show branch uses the integer 0.
			if (hideItems.size() == ContextMenuItemsEnum.values().length){
				Map<String, Object> lockmap = new HashMap<>();
				lockmap.put("isHide", "1");
				cmdList.add(ImmutableMap.of(SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), lockmap));
			} else {
				for (ContextMenuItemsEnum hideItem : hideItems) {
					Map<String, Object> lockmap = new LinkedHashMap<>();
					lockmap.put("name", hideItem.getNumber());
					lockmap.put("isHide", 1);
					paraslist.add(lockmap);
				}
			}
		}
		// Entries appear in this order: a global show entry, then a global hide entry, then this
		// combined per-item list. For example, all constants shown and one item hidden gives
		// {isHide:0} followed by a list holding one isHide 1 item.
		if (paraslist.size() > 0){
			cmdList.add(ImmutableMap.of(SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), paraslist));
		}
	}

	@Override
	public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {
		// Works like hideContextMenuItems but with raw string keys and no shortcut for all items.
		// Shows come before hides in a single list.
		List<Object> paraslist = new ArrayList<>();
		if (showItems != null && showItems.size() > 0) {
			for (String showItem : showItems) {
				Map<String, Object> lockmap = new LinkedHashMap<>();
				lockmap.put("name", showItem);
				lockmap.put("isHide", 0);
				paraslist.add(lockmap);
			}
		}
		if (hideItems != null && hideItems.size() > 0) {
			for (String hideItem : hideItems) {
				Map<String, Object> lockmap = new LinkedHashMap<>();
				lockmap.put("name", hideItem);
				lockmap.put("isHide", 1);
				paraslist.add(lockmap);
			}
		}
		if (paraslist.size() > 0){
			cmdList.add(ImmutableMap.of(SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), paraslist));
		}
	}
	
	@Override
	public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
		// Builds one menu item whose "name" is the callback method name and whose "text" is the
		// title. The work area's list is read directly, so a null work area throws.
		Map<String, Object> paras =  new HashMap<>();
		paras.put("callback", "invokeAction");
		List<Object> items = new ArrayList<>();
		Map<String,Object> items_map = new HashMap<>();
		paras.put("items", items);
		items.add(items_map);
		items_map.put("name", callBackMethod);
		items_map.put("text", title);
		items_map.put("workArea", contextMenuWorkArea.getList());
		cmdList.add(ImmutableMap.of("addContextMenuItems",paras));
	}

	@Override
	public void deleteContextMenuItems(String[] name) {
		// A null or empty array records nothing. Otherwise each name becomes its own {name} map in
		// the payload.
		if (null == name || name.length <= 0) return;
		List<Map<String, String>> params = new LinkedList<>();
		for (int i = 0; i < name.length; i++) {
			Map<String, String> para = new HashMap<>(2);
			para.put("name", name[i]);
			params.add(para);
		}
		cmdList.add(ImmutableMap.of("deleteContextMenuItems", params));
	}

	
	
	@Override
	public void setDisplayLeftText(String text) {
		// The text itself is the entry value, so null text fails in ImmutableMap.of.
		// setDisplayCenterText and clearCellsStyle have the same rule.
		cmdList.add(ImmutableMap.of("setDisplayLeftText", text));
	}

	@Override
	public void setDisplayCenterText(String text) {
		cmdList.add(ImmutableMap.of("setDisplayCenterText", text));
	}

	@Override
	public void clearCellsStyle(List<CellArea> cellAreas) {
		cmdList.add(ImmutableMap.of("clearCellsStyle", cellAreas));
	}

	@Override
	public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {
		// Either list may be null. Entries for needControl come before those for notneedControl,
		// and "isCtl" is a string value, not a boolean.
		List<Object> paraslist = new ArrayList<>();
		if (needControl != null && needControl.size() > 0){
			for (ToolBarItemsEnum toolBarItemsEnum : needControl) {
				Map<String, String> parasmap =  new HashMap<>();
				parasmap.put("name", toolBarItemsEnum.getNumber());
				parasmap.put("isCtl", "true'");
				paraslist.add(parasmap);
			}
		}

		if (notneedControl != null && notneedControl.size() > 0){
			for (ToolBarItemsEnum toolBarItemsEnum : notneedControl) {
				Map<String, String> parasmap =  new HashMap<>();
				parasmap.put("name", toolBarItemsEnum.getNumber());
				parasmap.put("isCtl", "false'");
				paraslist.add(parasmap);
			}
		}
		// Nothing is recorded when both lists are null or empty.
		if (paraslist.size() > 0){
			cmdList.add(ImmutableMap.of("controlToolbarItems", paraslist));
		}
	}

	@Override
	public void closeToolbar() {
		// Records the close command with an empty parameter map.
		Map<String, Boolean> parasmap = new HashMap<>();
		cmdList.add(ImmutableMap.of(SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), parasmap));
	}

	@Override
	public void closeToolbar(Boolean showExpandBtnVisible) {
		// Records two entries in order: the close command, then an expand-button visibility entry
		// built from the flag.
		Map<String, Boolean> parasmap = new HashMap<>();
		cmdList.add(ImmutableMap.of(SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), parasmap));
		setToolbarExpandBtnVisible(showExpandBtnVisible);
	}

	@Override
	public void setToolbarExpandBtnVisible(Boolean visible) {

		// A null flag is kept as a null "visible" value, because HashMap allows it.
		Map<String, Boolean> parasmap = new HashMap<>();
		parasmap.put("visible", visible);
		cmdList.add(ImmutableMap.of(
				"setExpandBtnVisible", parasmap));
	}

	@Override
	public void frozenSheet(SheetFrozenInfo frozenInfo) {
		// The frozen-pane object is the whole payload, so a null object fails in ImmutableMap.of.
		cmdList.add(ImmutableMap.of("frozenSheet", frozenInfo));
	}
	
	@Override
	public void setRowsAutoFit(List<Integer> rows) {
		// The row list sits under the R key of the auto-fit-rows definition, and no empty check is
		// made.
		Map<String, List<Integer>> paras = new HashMap<>();
		paras.put(SpreadProperties.AutoFitRows.R.k(), rows);
		cmdList.add(ImmutableMap.of(SpreadProperties.AutoFitRows.AUTOFITROWS.k(), paras));
	}
	
	@Override
	public void setColsAutoFit(List<Integer> cols) {
		// Mirrors setRowsAutoFit, using the column key.
		Map<String, List<Integer>> paras = new HashMap<>();
		paras.put(SpreadProperties.AutoFitColumns.C.k(), cols);
		cmdList.add(ImmutableMap.of(SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.k(), paras));
	}

	@Override
	public void setShortcutKey(Shortcut shortcut) {
		// Like frozenSheet, the object passes through as the entry value.
		cmdList.add(ImmutableMap.of(SpreadProperties.SetShortcutKey.SETSHORTCUTKEY.k(), shortcut));
	}

	@Override
	public void setWorkbookOptions(WorkbookOptions workbookOptions) {
		cmdList.add(ImmutableMap.of("setWorkbookOptions", workbookOptions));
	}

	/**
	 * Turns each AreasStyle into a {range, style} map and returns the list, or returns null when
	 * nothing qualifies, so callers can skip the command. The style map is read by reflection from
	 * the fields declared on the style object's runtime class, which leaves out inherited fields.
	 */
	private Object packageAreaStyles(List<AreasStyle> areasStyles) {
		List<Object> rangestyles = new ArrayList<>();

		for (AreasStyle areasStyle : areasStyles) {
			// Null entries, and entries whose range list is null or empty, are dropped without
			// comment.
			if (areasStyle == null) {
				continue;
			}
			List<CellArea> areas = areasStyle.getRange();
			if (areas == null || areas.size() == 0) {
				continue;
			}
			// A null style is not checked and throws at getClass().
			CellStyleInfo cellStyleInfo = areasStyle.getStyle();
			Field[] fields = cellStyleInfo.getClass().getDeclaredFields();
			Map<String, Object> style = new LinkedHashMap<>();
			Map<String, Object> bls = new LinkedHashMap<>();

			for (Field field : fields) {
				String fieldname = field.getName();
				Object value = null;
				// A field that cannot be read leaves value as null, and it is then dropped like
				// any other null field.
				try {
					ReflectionUtils.makeAccessible(field);
					value = field.get(cellStyleInfo);
				} catch (Exception e) {
				}
				if (value != null){
					// The "bls" and "blc" values are grouped into a nested map that ends up under
					// "bl" instead of sitting at the top level.
					if ("bls".equals(fieldname) || "blc".equals(fieldname)){
						bls.put(fieldname, value);

					} else if ("ha".equals(fieldname) || "va".equals(fieldname)){
						// Alignment values are kept only when they are Integers of zero or more.
						// For example an ha of -1 is left out, so the client never receives it.
						if (value instanceof Integer){
							if ((int)value >= 0){
								style.put(fieldname, value);
							}
						}
					} else {
						style.put(fieldname, value);
					}
				}

			}
			// The "bl" key appears only when at least one of the two grouped fields had a value.
			if (bls.size() > 0){
				style.put("bl", bls);
			}
			// An area whose every style field was null or filtered out adds no entry.
			if (style.size() > 0 && areas.size() > 0){
				Map<String, Object> rangestyle = new LinkedHashMap<>();
				rangestyle.put("range", areas);
				rangestyle.put("style", style);
				rangestyles.add(rangestyle);
			}
		}
		if (rangestyles.size() > 0){
			return rangestyles;
		}
		return null;
	}

	@Override
	public void setDisplayContent(String status, String cellMsg,
			String convertStatus) {
		// Delegates with an empty attachment text, so all four status-bar areas are still sent.
		this.setDisplayContent("", status, cellMsg, convertStatus);
	}
	
	@Override
	public void setDisplayContent(String attachement, String status, String cellMsg,
			String convertStatus) {
		// Each area gets a fixed width, the same font color and a flex setting. Note that the list
		// puts convertStatus before cellMsg, which is not the parameter order.
		Map<String, Object> attachementArea = getStatusBarArea("attachement",
				attachement, "60pt", "#000000", "flex-start");
		Map<String, Object> statusArea = getStatusBarArea("status",
				status, "8%", "#000000", "flex-grow");
		Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg",
				cellMsg, "55%", "#000000", "flex-grow");
		Map<String, Object> convertStatusArea = getStatusBarArea(
				"convertStatus", convertStatus, "15%", "#000000", "flex-grow");

		List<Map<String, Object>> areaList = new ArrayList<>();
		areaList.add(attachementArea);
		areaList.add(statusArea);
		areaList.add(convertStatusArea);
		areaList.add(cellMsgArea);

		cmdList.add(ImmutableMap.of(
				SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), areaList));
	}

	/**
	 * Builds {key, text, s:{w, fc, gr}} using the key names defined in SpreadProperties. The
	 * LinkedHashMaps keep that key order.
	 */
	private static Map<String, Object> getStatusBarArea(String key, String text,
			String w, String fc, String gr) {
		Map<String, Object> area = new LinkedHashMap<>();
		area.put(SpreadProperties.SetDisplayContentMethod.key.k(), key);
		area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), text);
		Map<String, Object> areaStyle = new LinkedHashMap<>();
		areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(), w);
		areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), fc);
		areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), gr);
		area.put(SpreadProperties.SetDisplayContentMethod.s.k(), areaStyle);
		return area;
	}

	@Override
	public void getColumnsWidth(Integer[] cols, String callBackMethodName) {
		// The column indexes are sent as an array along with the callback pair.
		Map<String, Object> paras = new HashMap<>();
		paras.put("index", cols);
		paras.put("callback", "invokeAction");
		paras.put("invokemethod", callBackMethodName);
		cmdList.add(ImmutableMap.of("getColumnsWidth", paras));
	}

	@Override
	public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {
		// Converts the list to an array and delegates, so a null list throws here.
		this.getColumnsWidth(cols.toArray(new Integer[0]), callBackMethodName);
	}

	@Override
	public void getRowsHeight(Integer[] rows, String callBackMethodName) {
		// Mirrors getColumnsWidth for row heights.
		Map<String, Object> paras = new HashMap<>();
		paras.put("index", rows);
		paras.put("callback", "invokeAction");
		paras.put("invokemethod", callBackMethodName);
		cmdList.add(ImmutableMap.of("getRowsHeight", paras));
	}

	@Override
	public void getRowsHeight(List<Integer> rows, String callBackMethodName) {
		// Same list-to-array delegation, so a null list throws here too.
		this.getRowsHeight(rows.toArray(new Integer[0]), callBackMethodName);
	}

	@Override
	public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {
		// The column "c" is always sent. "options" appears only when showCheckBox is non-null, and
		// maxLevel and collapsed then go in even if maxLevel is null.
		Map<Object, Object> datas = new HashMap<>();
		Map<String, Object> options = new HashMap<>();
		if(showCheckBox != null){
			options.put("showCheckBox", showCheckBox);
			options.put("maxLevel", maxLevel);
			options.put("collapsed", default_collapsed);
		}
		if(options.size() > 0){
			datas.put("options", options);
		}
		datas.put("c", col);
		cmdList.add(ImmutableMap.of("setOutlineColumn", datas));
	}

	@Override
	public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
		// Same as the other overload, except that "collapsed" holds a map of per-level flags
		// instead of one boolean.
		Map<Object, Object> datas = new HashMap<>();
		Map<String, Object> options = new HashMap<>();
		if(showCheckBox != null){
			options.put("showCheckBox", showCheckBox);
			options.put("maxLevel", maxLevel);
			options.put("collapsed", collapsedFlags);
		}
		if(options.size() > 0){
			datas.put("options", options);
		}
		datas.put("c", col);
		cmdList.add(ImmutableMap.of("setOutlineColumn", datas));
	}

	@Override
	public void getOutlineColumnNode(int si, String callbackMethod) {
		// Here si is an int, unlike the string si in getRangeStyles.
		Map<String, Object> params = new HashMap<>();
		params.put("si", si);
		params.put("callback", "invokeAction");
		params.put("invokemethod", callbackMethod);
		cmdList.add(ImmutableMap.of("getOutlineColumnNode", params));
	}

	@Override
	public void setVirtualMode(String callbackMethod, boolean isopen) {
		// Defaults the delay to 100.
		setVirtualMode(callbackMethod, isopen, 100);
	}

	@Override
	public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {
		Map<String, Object> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", callbackMethod);
		params.put("isOpen", isopen);
		// When delay is null, the "delay" key is left out rather than sent as null.
		if(delay != null){
			params.put("delay", delay);
		}
		cmdList.add(ImmutableMap.of("setVirtualMode", params));
	}

	@Override
	public void addSheets(int index, String name, int rc, int cc) {
		// A single sheet description is wrapped in a one-element array under "sheets".
		Map<String, Object> params = new HashMap<>();
		Map<String, Object> fea=new HashMap<>();
		Object [] objects=new Object[1];
		objects[0]=params;
		params.put("index", index);
		params.put("name", name);
		params.put("rc", rc);
		params.put("cc", cc);
		fea.put("sheets", objects);
		cmdList.add(ImmutableMap.of("addSheets", fea));
	}
	
	
	@Override
	public void updateCellValueAddSheet(List<Map<String, Object>> parameters,int si) {
		// Uses the same key as updateCellValue, but the payload is a map of si and cells instead
		// of a bare list.
		Map<String,Object> para=new HashMap<>();
		para.put("si",si);
		para.put("cells",parameters);
		cmdList.add(ImmutableMap.of(SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), para));
	}

	@Override
	public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {
		// The caller's map is sent unchanged under the column-width key, with no check.
		cmdList.add(ImmutableMap.of(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(),parasmap));
		
	}

	@Override
	public void appendRowColsAddSheet(int rows, int cols, int si) {
		// Same rules as appendRowCols, with the sheet index added to each payload.
		if (rows > 0) {
			Map<String, Integer> rowcounts = new HashMap<>();
			rowcounts.put("count", rows);
			rowcounts.put("si", si);
			cmdList.add(ImmutableMap.of("appendRows", rowcounts));
		}
		if (cols > 0) {
			Map<String, Integer> colcounts = new HashMap<>();
			colcounts.put("count", cols);
			colcounts.put("si", si);
			cmdList.add(ImmutableMap.of("appendCols", colcounts));
		}
	}
	
	@Override
	public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {
		// Describes one outline group {index, count} in a one-element array, together with the
		// sheet index. For example count=3, index=2, isRow=true gives setRowOutlines
		// {groups:[{index:2,count:3}], si}.
		Map<String, Object> feature =new HashMap<>();
		LinkedHashMap<String, Object> rowcounts = new LinkedHashMap<>();
		Object [] objects=new Object[1];
		rowcounts.put("index", index);
		rowcounts.put("count", count);
		objects[0]=rowcounts;
		feature.put("groups", objects);
		feature.put("si", si);
		if (isRow) {
			cmdList.add(ImmutableMap.of("setRowOutlines", feature));
		} else {
			cmdList.add(ImmutableMap.of("setColumnOutlines", feature));
		}
	}

	@Override
	public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {
		Map<String, Object> feature =new HashMap<>();
		// Lists every level from 0 to maxlevels inclusive, so maxlevels=2 gives [0,1,2]. A
		// maxlevels of -1 gives an empty array, and anything lower throws
		// NegativeArraySizeException.
		Integer[] levels = new Integer[maxlevels + 1];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = i;
		}
		feature.put("levels", levels);
		feature.put("expand", expand);
		feature.put("si", si);
		if (isRow) {
			cmdList.add(ImmutableMap.of("expandRowOutlines", feature));
		} else {
			cmdList.add(ImmutableMap.of("expandColumnOutlines", feature));
		}
		
	}

	@Override
	public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {
		// copyStyle is always false in this sheet-specific insert, and each payload carries si.
		if (rowindexs != null && rowindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("status","true");
			parasmap.put("data", rowindexs);
			parasmap.put("si", si);
			parasmap.put("copyStyle", false);
			cmdList.add(ImmutableMap.of(
					"insertRow",parasmap));
		}
		if (colindexs != null && colindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("status","true");
			parasmap.put("data", colindexs);
			parasmap.put("copyStyle", false);
			parasmap.put("si", si);
			cmdList.add(ImmutableMap.of(
					"insertCol",parasmap));
		}
	}

	@Override
	public void setCellStyleAddSheet(List<AreasStyle> areasStyles,int si) {
		// Wraps the packaged styles with the sheet index. As in setCellStyle, nothing is recorded
		// when the input is empty or packaging returns null.
		Map<String, Object> featuer=new HashMap<>();

		if (areasStyles == null || areasStyles.size() == 0 ){

			return;

		}
		Object paras = packageAreaStyles(areasStyles);
		featuer.put("si", si);
		featuer.put("data", paras);
		if (paras != null){
			cmdList.add(ImmutableMap.of(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), featuer));

		}
	}


	@Override
	public void setCellTags(List<Map<String, Object>> cellTags) {
		// Shares the setCellTag key with setCellTag, but takes raw maps and skips a null or empty
		// list.
		if (cellTags == null || cellTags.size() == 0 ){

			return;

		}
		cmdList.add(ImmutableMap.of(
				"setCellTag", cellTags));
	}

	@Override
	public void setComment(List<Map<String, Object>> data, int si) {
		if (data == null || data.size() == 0 ){

			return;

		}
		// The options are wrapped with si in a one-element list.
		List<Map<String, Object>> data11 =  new ArrayList<>();
		Map<String, Object> optionMap1 =  new HashMap<>();
		optionMap1.put("si", si);
		optionMap1.put("options", data);
		data11.add(optionMap1);
		cmdList.add(ImmutableMap.of(
				"setComment", data11));
	}

	@Override
	public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {
		Map<String, Object> paras =  new HashMap<>();
		paras.put("callback", "invokeAction");
		List<Object> items = new ArrayList<>();
		Map<String,Object> items_map = new HashMap<>();
		paras.put("items", items);
		items.add(items_map);
		items_map.put("name", callBackMethod);
		items_map.put("text", title);
		items_map.put("workArea", contextMenuWorkArea.getList());
		// The "subMenu" key is added only for a non-empty list. The work area is read without a
		// null check, as in the three-argument overload.
		if (subMenus != null && !subMenus.isEmpty()){
			items_map.put("subMenu",subMenus);
		}
		cmdList.add(ImmutableMap.of("addContextMenuItems",paras));
	}

	@Override
	public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {
		// A null or empty list records nothing.
		if (menuItems != null && menuItems.size() > 0) {
			Map<String, Object> paras = new HashMap<>();
			paras.put("callback", "invokeAction");
			List<Object> items = new ArrayList<>(menuItems.size());
			paras.put("items", items);

			for (MenuItem menuItem : menuItems) {
				Map<String, Object> items_map = new HashMap<>(menuItems.size());
				items_map.put("name", menuItem.getName());
				items_map.put("text", menuItem.getText());
				// Unlike the other overloads, a null work area is allowed and just leaves out
				// "workArea".
				if (contextMenuWorkArea != null){
					items_map.put("workArea", contextMenuWorkArea.getList());

				}
				// Submenus are reduced to name and text, and only one level is sent: their own
				// submenus are not read.
				if (menuItem.getSubMenuItems() != null && !menuItem.getSubMenuItems().isEmpty()){
					List<Map<String, Object>> subMenus = new ArrayList<>(menuItem.getSubMenuItems().size());

					for (MenuItem subMenuItem : menuItem.getSubMenuItems()) {
						Map<String, Object> subMenuProp = new HashMap<>(2);
						subMenuProp.put("name", subMenuItem.getName());
						subMenuProp.put("text", subMenuItem.getText());
						subMenus.add(subMenuProp);
					}
					items_map.put("subMenu",subMenus);
				}
				items.add(items_map);
			}
			cmdList.add(ImmutableMap.of("addContextMenuItems", paras));
		}
	}

	@Override
	public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
		List<Object> paraslist = new ArrayList<>();
		// Null items are skipped. Each shown item adds an entry for itself plus one entry per
		// submenu, keyed by the parent's name and the submenu's name.
		if (showItems != null && showItems.size() > 0) {
			for (MenuItem menuItem : showItems) {
				if (menuItem == null){
					continue;
				}
				Map<String, Object> paramMap = new HashMap<>(2);
				paramMap.put("isHide", 0);
				paramMap.put("name",menuItem.getName());
				paraslist.add(paramMap);

				if (menuItem.getSubMenuItems() != null){
					for (MenuItem subItem : menuItem.getSubMenuItems()) {
						Map<String, Object> paramMap2 = new HashMap<>(2);
						paramMap2.put("isHide", 0);
						paramMap2.put("name",menuItem.getName());
						paramMap2.put("subMenu",subItem.getName());
						paraslist.add(paramMap2);
					}
				}
			}
		}
		if (hideItems != null && hideItems.size() > 0) {
			for (MenuItem menuItem : hideItems) {
				if (menuItem == null){
					continue;
				}
				// When a hidden item has a non-null submenu list, only its submenus are hidden and
				// no entry is made for the parent. An empty submenu list therefore produces
				// nothing for that item.
				if (menuItem.getSubMenuItems() != null){

					for (MenuItem subItem : menuItem.getSubMenuItems()) {
						Map<String, Object> paramMap2 = new HashMap<>(2);
						paramMap2.put("isHide", 1);
						paramMap2.put("name",menuItem.getName());
						paramMap2.put("subMenu",subItem.getName());
						paraslist.add(paramMap2);
					}
					continue;
				}
				Map<String, Object> paramMap = new HashMap<>(2);
				paramMap.put("isHide", 1);
				paramMap.put("name",menuItem.getName());
				paraslist.add(paramMap);
			}
		}
		// Show entries come before hide entries in the single recorded list, and nothing is
		// recorded when both are empty.
		if (paraslist.size() > 0){
			cmdList.add(ImmutableMap.of(SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), paraslist));
		}
	}

	@Override
	public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
		if (rowindexs != null && rowindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("copyStyle", copyStyle);
			parasmap.put("status","true");
			parasmap.put("data", rowindexs);
			// The "dir" value "bottom" distinguishes this from the plain insertRow entry built by
			// insertRowCol.
			parasmap.put("dir","bottom");
			cmdList.add(ImmutableMap.of(
					"insertRow",parasmap));
		}
	}

	public void insertColsAfter(List<Integer> colindexs, boolean copyStyle) {
		if (colindexs != null && colindexs.size() > 0){
			Map<String, Object> parasmap =  new HashMap<>();
			parasmap.put("copyStyle", copyStyle);
			parasmap.put("status","true");
			parasmap.put("data", colindexs);
			// Uses "after" as the direction in the insertCol entry.
			parasmap.put("dir","after");
			cmdList.add(ImmutableMap.of(
					"insertCol",parasmap));
		}
	}

	@Override
	public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
		// Expands to consecutive indexes starting at rowIndex, so rowIndex=5, count=3 gives
		// [5,6,7]. A count of zero or less records nothing.
		if (count > 0) {
			List<Integer> rowindexs = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				rowindexs.add(i + rowIndex);
			}
			this.insertRowsBelow(rowindexs, copyStyle);
		}
	}

	@Override
	public void insertColsAfter(int colIndex, int count, boolean copyStyle) {
		// Expands the same way as insertRowsBelow, so colIndex=2, count=2 gives [2,3].
		if (count > 0) {
			List<Integer> colindexs = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				colindexs.add(i + colIndex);
			}
			this.insertColsAfter(colindexs, copyStyle);
		}
	}

	@Override
	public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
		// A null or empty list records nothing. The boolean goes under "value".
		if (rowindexs == null || rowindexs.size() == 0 ){
			return;
		}
		Map<String, Object> parasmap =  new HashMap<>();
		parasmap.put("rows", rowindexs);
		parasmap.put("value", isVisible);
		cmdList.add(ImmutableMap.of("setRowsVisible", parasmap));
	}


	@Override
	public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
		// Mirrors setRowsVisible, with the list under "cols".
		if (colindexs == null || colindexs.size() == 0 ){
			return;
		}
		Map<String, Object> parasmap =  new HashMap<>();
		parasmap.put("cols", colindexs);
		parasmap.put("value", isVisible);
		cmdList.add(ImmutableMap.of("setColumnsVisible", parasmap));
	}

	@Override
	public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
		// Same as the four-argument setFListCells plus the lockClickable flag.
		List<Map<String, Integer>> celllist = new ArrayList<>(cells.size());
		for (ECell cell : cells) {
			Map<String, Integer> cellmap = new HashMap<>();
			cellmap.put("r", cell.getRow());
			cellmap.put("c", cell.getCol());
			celllist.add(cellmap);
		}
		Map<String, Object> parasmap = new LinkedHashMap<>();
		parasmap.put("cell", celllist);
		parasmap.put("selectType", fuzzyQuery ? 0 : 1);//select
		parasmap.put("dst", combobox? 1: 0);//combox
		parasmap.put("showAddBtnWhenNoData", showAddBtnWhenNoData);
		parasmap.put("lockClickable", lockClickable);
		cmdList.add(ImmutableMap.of(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), parasmap));
	}

	@Override
	public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
		// The area form, which carries both the showAddBtnWhenNoData and lockClickable flags.
		Map<String, Object> parasmap = new LinkedHashMap<>();
		parasmap.put("cell", cellAreas);
		parasmap.put("selectType", fuzzyQuery ? 0 : 1);//select
		parasmap.put("dst", combobox? 1: 0);//combox
		parasmap.put("showAddBtnWhenNoData", showAddBtnWhenNoData);
		parasmap.put("lockClickable", lockClickable);
		cmdList.add(ImmutableMap.of(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), parasmap));
	}

	@Override
	public void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos) {
		// Null infos are skipped, but if every info is null an entry with an empty list is still
		// recorded.
		if(cellGroupNodeInfos != null && !cellGroupNodeInfos.isEmpty()){
			List<Map<String, Object>> parameters = new LinkedList<>();
			for (CellGroupNodeInfo info : cellGroupNodeInfos) {
				if (info != null) {
					parameters.add(info.toValueMap());
				}
			}
			cmdList.add(ImmutableMap.of("setGroupColNode", parameters));
		}
	}

	/**
	 * Java chooses this overload over the Collection one for any argument whose static type is a
	 * List. The body is the same.
	 */
	public void setGroupColNode(List<CellGroupNodeInfo> cellGroupNodeInfos) {
		if(cellGroupNodeInfos != null && !cellGroupNodeInfos.isEmpty()){
			List<Map<String, Object>> parameters = new LinkedList<>();
			for (CellGroupNodeInfo info : cellGroupNodeInfos) {
				if (info != null) {
					parameters.add(info.toValueMap());
				}
			}
			cmdList.add(ImmutableMap.of("setGroupColNode", parameters));
		}
	}

	public void setConditionalFormatting(ConditionFormatParameter conditionFormatParameter) {
		// A null parameter object throws here. Null or empty ranges record nothing, while a null
		// methodName or parameters is sent as null inside the HashMap.
		if (conditionFormatParameter.getRanges() == null || conditionFormatParameter.getRanges().size() == 0 ){
			return;
		}
		Map<String, Object> param =  new HashMap<>(4);
		param.put("ranges", conditionFormatParameter.getRanges());
		param.put("si", conditionFormatParameter.getSi());
		param.put("methodName", conditionFormatParameter.getMethodName());
		param.put("parameters", conditionFormatParameter.getParameters());
		cmdList.add(ImmutableMap.of("setConditionalFormatting", param));
	}
}
