/*
 * Declares the operations a spread container offers: rebuilding it from JSON, changing rows,
 * columns, spans, styles and locks, writing cell values and formulas, shaping toolbars and context
 * menus, and reading back widths, heights, styles or JSON. Every method returns void, so reads
 * such as getSpreadJson, getRangeStyles, getLockedCells, getColumnsWidth, getRowsHeight and
 * getOutlineColumnNode take a callback id and hand nothing back through the call itself. Many
 * operations come as overloads that add flags or a sheet index to a shorter form.
 */
package kd.epm.eb.spread.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public interface ISpreadContainer {

    /**
     * Receives only an action id, with no payload.
     */
    void callbackAction(String actionId);

    /**
     * The whole spread is supplied as a single JSON string.
     */
    void rebuildSpread(String json);

    void appendRowCols(int rowCount,int colCount);

    void deleteRowCol(List<Integer> row,List<Integer> col);

    /**
     * Unlike the list overload above, this form takes a start position, a count and an isAfterRow
     * flag.
     */
    void deleteRowCol(int pos,int count,boolean isAfterRow);

    void insertRowCol(List<Integer> row,List<Integer> col);

    /**
     * Adds an isAfterRow flag to the same row and column lists as the two-argument form.
     */
    void insertRowCol(List<Integer> row,List<Integer> col,boolean isAfterRow);

    void setColumnsWidth(List<Integer> cols,int colWidth);

    void setRowsHeight(List<Integer> rows,int rowHeight);

    void lockCells(List<CellArea> cellAreas);

    void lockECells(List<ECell> cellAreas);

    void unlockCells(List<CellArea> cellAreas);

    void lockSheets(List<String> sheetNames);

    void unlockSheets(List<String> sheetNames);

    void updateCellValue2(List<ECell> ecells);

    /**
     * updateCellValue2 takes typed ECell objects, while this one takes loosely typed maps, so the
     * keys each entry must carry are set by the implementation.
     */
    void updateCellValue(List<Map<String,Object>> parameters);

    void setSpan(List<CellArea> areas);

    void setCellStyle(List<AreasStyle> styles);

    /**
     * Adds isBefore to the five-argument overload below; both take a field area, a count, a
     * position and an index.
     */
    void fieldInsertRowCol(CellArea area,int count,int pos,int index,boolean isAfterRow,boolean isBefore);

    void fieldInsertRowCol(CellArea area,int count, int pos,int index,boolean isAfterRow);

    void fieldDeleteRowCol(CellArea area,int count, int pos,boolean isAfterRow);

    void setFListCells(List<ECell> cells, boolean locked, boolean needAlert);

    /**
     * Adds needUpdateSpread to the three-flag overload above.
     */
    void setFListCells(List<ECell> cells, boolean locked, boolean needAlert, boolean needUpdateSpread);

    void setFListCellArea(List<CellArea> cells, boolean locked, boolean needAlert);

    void setComboCell(List<ComboboxCell> comboboxCells);

    void setBtnCell(List<ButtonCell> buttonCells);

    void setCustomBtnCell(List<ButtonCell> buttonCells);

    void setCellTag(List<RedPointCell> redPointCells);

    /**
     * Both clear methods take the rectangle as start row, start column, end row, end column.
     */
    void clearRowCellTags3(int startRow,int startCol,int endRow,int endCol);

    void clearColCellTags3(int startRow,int startCol,int endRow,int endCol);

    void resetCell(List<CellArea> cellAreas);

    void getSpreadJson(String callBackId);

    void getRangeStyles(List<Object> range, String sheetName, String callbackId);

    void getLockedCells(boolean flag, String sheetName,String callbackId);

    void setLookupData(ECell cell, Object value);

    void setCustomFormulaCell(List<ECell> ecells);

    void setAllCustomFormulaCell();

    void registerCustomFormula(List<CustomFormula> customFormulas);

    void setFormula(List<FormulaCell> formulaCells);

    void setSelections(CellArea cellArea, boolean isLockedState);

    void setSelections(CellArea cellArea);

    void exportExcelFile(String fileName);

    void lockToolbarItems(List<ToolBarItemsEnum> allItems,List<ToolBarItemsEnum> assignItems);

    void hideContextMenuItems(List<ContextMenuItemsEnum> allItems,List<ContextMenuItemsEnum> assignItems);

    void hideContextMenuItemsByKey(List<String> allKeys,List<String> assignKeys);

    void addContextMenuItems(String key,String text,ContextMenuWorkArea contextMenuWorkArea);

    void deleteContextMenuItems(String[] keys);

    void setDisplayLeftText(String text);

    void setDisplayCenterText(String text);

    void clearCellsStyle(List<CellArea> areas);

    void controlToolbarItems(List<ToolBarItemsEnum> allItems,List<ToolBarItemsEnum> assignItems);

    void closeToolbar();

    void closeToolbar(Boolean isDropDown);

    void setToolbarExpandBtnVisible(Boolean isVisible);

    void frozenSheet(SheetFrozenInfo frozenInfo);

    void setRowsAutoFit(List<Integer> rows);

    void setColsAutoFit(List<Integer> cols);

    void setShortcutKey(Shortcut shortcut);

    void setWorkbookOptions(WorkbookOptions workbookOptions);

    void setDisplayContent(String text, String sheetName, String callbackId);

    void setDisplayContent(String text, String sheetName, String callbackId, String isOpen);

    void getColumnsWidth(Integer[] cols, String callbackId);

    /**
     * Array and List overloads exist for both width and height reads, and each reports through
     * callbackId.
     */
    void getColumnsWidth(List<Integer> cols,String callbackId);

    void getRowsHeight(Integer[] rows, String callbackId);

    void getRowsHeight(List<Integer> rows,String callbackId);

    void setOutlineColumn(int group, Boolean collapsed, Integer level, boolean isRow);

    /**
     * Takes a groupItems map from Integer to Boolean in place of the isRow flag of the overload
     * above.
     */
    void setOutlineColumn(int group, Boolean collapsed, Integer level, Map<Integer, Boolean> groupItems);

    void getOutlineColumnNode(int group, String callbackId);

    void setVirtualMode(String sheetName, boolean rowVirtualMode);

    /**
     * Adds a cacheRows count; it is an Integer, so null can be passed.
     */
    void setVirtualMode(String sheetName, boolean rowVirtualMode, Integer cacheRows);

    /**
     * The AddSheet methods below repeat single-sheet operations with an extra sheet index;
     * addSheets itself takes a start index, a name, an end index and a sheet count.
     */
    void addSheets(int startIndex,String sheetName, int endIndex, int sheetCount);

    void updateCellValueAddSheet(List<Map<String,Object>> parameters, int sheetIndex);

    void setColumnsWidthAddSheet(Map<String,Object> parameters);

    void appendRowColsAddSheet(int nr,int nc,int index);

    void setCol0rRowGroupbyOnesheet(int group, int index, int level, boolean flag);

    void expandRowOrColOutlines(int level, boolean isRow, int idx, boolean needSetRowMember);

    void insertRowColAddSheet(List<Integer> row,List<Integer> col,int index);

    void setCellStyleAddSheet(List<AreasStyle> styles,int index);

    void setCellTags(List<Map<String,Object>> cellTagModelList);

    void setComment(List<Map<String,Object>> comments,int index);

    void addContextMenuItems(String key,String text,List<Map<String,Object>> menus,ContextMenuWorkArea workArea);

    /**
     * Takes a list of MenuItem objects in place of the key, text and map list of the overload
     * above.
     */
    void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea workArea);

    void hideShowContextMenuItems(List<MenuItem> hideMenuItems, List<MenuItem> showMenuItems);

    void insertRowsBelow(List<Integer> rows, boolean hasStyle);

    /**
     * insertRowsBelow takes either a list of rows or one row with a count, and both forms carry
     * hasStyle.
     */
    void insertRowsBelow(int row, int count, boolean hasStyle);

    void insertColsAfter(int col, int count, boolean hasStyle);

    void setRowsVisible(List<Integer> rows, boolean visible);

    void setColumnsVisible(List<Integer> cols, boolean visible);

    /**
     * The longest setFListCells overload inserts enterEdit after locked, so its flags run locked,
     * enterEdit, needAlert, needUpdateSpread.
     */
    void setFListCells(List<ECell> cells, boolean locked, boolean enterEdit, boolean needAlert, boolean needUpdateSpread);

    /**
     * Unlike the matching setFListCells overload, this one puts needUpdateSpread before needAlert,
     * so positional boolean arguments must follow this order.
     */
    void setFListCellArea(List<CellArea> cellAreas, boolean locked, boolean enterEdit, boolean needUpdateSpread, boolean needAlert);

    void setGroupColNode(Collection<CellGroupNodeInfo> groupNodes);
}
