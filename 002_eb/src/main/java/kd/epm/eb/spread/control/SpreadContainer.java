/*
 * Forwards spreadsheet commands from the server to one client-side spread control: each public
 * method packs its arguments into maps or lists and passes them to the client view proxy's
 * invokeControlMethod under the control's key. The only state is that key and the proxy, both set
 * in the constructor, so calls do not depend on each other's order. Methods that need data back do
 * not return it; they send a "callback" of "invokeAction" plus an "invokemethod" name for the
 * client to call. The "AddSheet"-style variants add an "si" sheet index to the same payloads, and
 * a private helper turns style objects into plain maps by reflection.
 */
package kd.epm.eb.spread.control;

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

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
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

public class SpreadContainer implements ISpreadContainer, Serializable {

    /**
     * Identifier of the target control on the client; it is the first argument of every
     * invokeControlMethod call, so all commands from this instance go to the same control.
     */
    protected String key;
    /**
     * Transient, so it is not serialized: on a deserialized instance it is null, and every method
     * that sends a command would throw NullPointerException until the field is set again.
     */
    protected transient IClientViewProxy clientViewProxy;

    /**
     * Looks up the client proxy service from the form view once. Later calls reuse that proxy, so
     * the view passed here decides which client receives every command.
     */
    public SpreadContainer(IFormView view, String key) {
        clientViewProxy = view.getService(IClientViewProxy.class);
        this.key = key;
    }

    /**
     * Sends no data; the map only names the plugin method the client should call back through
     * "invokeAction". getSpreadJson builds the same map but sends it under a different control
     * method.
     */
    @Override
    public void callbackAction(String plugin_methodname) {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", plugin_methodname);
        clientViewProxy.invokeControlMethod(key,
                SpreadProperties.CallBackActionMethod.CALLBACKACTION.k(), new Object[] {params});
    }

    /**
     * Passes the JSON string unchanged as the single argument, so the caller must supply the whole
     * spread definition in the form the client expects.
     */
    @Override
    public void rebuildSpread(String json) {
        clientViewProxy.invokeControlMethod(key,
                SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), new Object[] {json});
    }

    /**
     * Rows and columns are sent as separate calls, and each is sent only for a positive count: (3,
     * 0) sends one "appendRows" with count 3, and (0, -2) sends nothing.
     */
    @Override
    public void appendRowCols(int rows, int cols) {
        //插行插列
        if (rows > 0) {
            Map<String, Integer> rowcounts = new HashMap<>();
            rowcounts.put("count", rows);
            clientViewProxy.invokeControlMethod(key, "appendRows", new Object[] {rowcounts});
        }
        if (cols > 0) {
            Map<String, Integer> colcounts = new HashMap<>();
            colcounts.put("count", cols);
            clientViewProxy.invokeControlMethod(key, "appendCols", new Object[] {colcounts});
        }
    }

    /**
     * Either list may be null or empty, in which case that direction is skipped; rows are sent
     * before columns when both are given.
     */
    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        if (rowindexs != null && rowindexs.size() > 0) {
            // 从大到小排序，防止前面的删除引起后面的偏移
            rowindexs.sort((Integer first, Integer second) -> second - first);
            // List.sort works in place, so the caller's list is reordered: [2, 7, 4] becomes [7,
            // 4, 2] and stays that way after the call returns.
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("status", "true");
            parasmap.put("data", rowindexs);
            clientViewProxy.invokeControlMethod(key, "deleteRow", new Object[] {parasmap});
        }
        if (colindexs != null && colindexs.size() > 0) {
            // 从大到小排序，防止前面的删除引起后面的列偏移
            colindexs.sort((Integer first, Integer second) -> second - first);
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("status", "true");
            parasmap.put("data", colindexs);
            clientViewProxy.invokeControlMethod(key, "deleteCol", new Object[] {parasmap});
        }
    }

    /**
     * Deletes one run of rows or columns starting at index; unlike the list overload it sends a
     * Boolean true for "status" and one index/count entry rather than a list of indices.
     */
    @Override
    public void deleteRowCol(int index, int count, boolean isRow) {
        LinkedHashMap<String, Object> parasmap = new LinkedHashMap<>(16);
        Map<String, Object> data = new HashMap<>();
        data.put("index", index);
        data.put("count", count);
        parasmap.put("status", true);
        // Example: index 5, count 3 gives "data" = [{index: 5, count: 3}], one entry covering
        // three consecutive rows or columns.
        parasmap.put("data", Collections.singletonList(data));
        if (isRow) {
            clientViewProxy.invokeControlMethod(key, "deleteRow", new Object[] {parasmap});
        } else {
            clientViewProxy.invokeControlMethod(key, "deleteCol", new Object[] {parasmap});
        }
    }

    /**
     * Indices are sent in the caller's order with no sorting, unlike deleteRowCol, and no
     * "copyStyle" key is included.
     */
    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        if (rowindexs != null && rowindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("status", "true");
            parasmap.put("data", rowindexs);
            clientViewProxy.invokeControlMethod(key, "insertRow", new Object[] {parasmap});
        }
        if (colindexs != null && colindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("status", "true");
            parasmap.put("data", colindexs);
            clientViewProxy.invokeControlMethod(key, "insertCol", new Object[] {parasmap});
        }
    }

    /**
     * Same as the two-list overload but adds "copyStyle" to both the row and the column payload,
     * so both directions share one setting.
     */
    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {
        if (rowindexs != null && rowindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", rowindexs);
            clientViewProxy.invokeControlMethod(key, "insertRow", new Object[] {parasmap});
        }
        if (colindexs != null && colindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", colindexs);
            clientViewProxy.invokeControlMethod(key, "insertCol", new Object[] {parasmap});
        }
    }

    /**
     * One width is applied to every listed column; a null or empty list sends nothing.
     */
    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {
        //设置列的宽度
        if (colindexs == null || colindexs.size() == 0) return;
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("index", colindexs);
        parasmap.put("num", width);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[] {parasmap});
    }

    /**
     * One height is applied to every listed row; a null or empty list sends nothing.
     */
    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {
        //设置行的高度
        if (rowindexs == null || rowindexs.size() == 0) return;
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("index", rowindexs);
        parasmap.put("num", height);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k(), new Object[] {parasmap});
    }

    /**
     * The areas list is sent as it stands; null or empty input skips the call.
     */
    @Override
    public void lockCells(List<CellArea> paras) {
        //锁定单元格
        if (paras == null || paras.size() == 0) return;
        clientViewProxy.invokeControlMethod(key, SpreadProperties.LockCellMethod.LOACKCELL.k(), new Object[] {paras });
    }

    /**
     * Each ECell becomes a one-row, one-column CellArea at its row and column, so the client
     * receives the same shape as lockCells; e.g. a cell at (2, 5) becomes area (2, 5, 1, 1).
     */
    @Override
    public void lockECells(List<ECell> paras) {
        //锁定单元格
        if (paras == null || paras.size() == 0) return;
        List<CellArea> areas = new ArrayList<>(paras.size());
        for (ECell para : paras)
            areas.add(new CellArea(para.getRow(), para.getCol(), 1, 1));
        clientViewProxy.invokeControlMethod(key, SpreadProperties.LockCellMethod.LOACKCELL.k(), new Object[] {areas });
    }

    /**
     * Mirrors lockCells with the unlock method; null or empty input skips the call.
     */
    @Override
    public void unlockCells(List<CellArea> paras) {
        //解锁单元格
        if (paras == null || paras.size() == 0) return;
        clientViewProxy.invokeControlMethod(key, SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), new Object[] {paras });
    }

    /**
     * Sheets are identified by name; a null or empty list skips the call.
     */
    @Override
    public void lockSheets(List<String> sheetnames) {
        //锁定sheet
        if (sheetnames == null || sheetnames.size() <= 0) return;
        clientViewProxy.invokeControlMethod(key, SpreadProperties.LockSheetMethod.LOACKSHEET.k(), new Object[] {sheetnames });
    }

    /**
     * Counterpart of lockSheets with the same empty-input rule.
     */
    @Override
    public void unlockSheets(List<String> sheetnames) {
        //解锁sheet
        if (sheetnames == null || sheetnames.size() <= 0) return;
        clientViewProxy.invokeControlMethod(key, SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.k(), new Object[] {sheetnames });
    }

    /**
     * Converts each ECell into a row, column and value map under the keys from SpreadProperties.
     * The list must not be null; an empty list still sends a call with an empty list.
     */
    @Override
    public void updateCellValue2(List<ECell> cells) {
        //更新单元格的值
        List<Map<String, Object>> parameters = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Object> valMap = new HashMap<>();
            valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
            valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
            valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
            parameters.add(valMap);
        }
        clientViewProxy.invokeControlMethod(key, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), new Object[] {parameters });
    }

    /**
     * Caller builds the cell maps; they are sent without checks, so the keys must already match
     * what updateCellValue2 produces.
     */
    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        //更新单元格的值
        clientViewProxy.invokeControlMethod(key, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), new Object[] {parameters });
    }

    /**
     * Areas are wrapped under "range"; null or empty input sends nothing.
     */
    @Override
    public void setSpan(List<CellArea> areas) {
        //全局合并单元格
        if (areas != null && areas.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("range", areas);
            clientViewProxy.invokeControlMethod(key, "setSpan", new Object[] {parasmap});
        }
    }

    /**
     * The call is also skipped when packaging leaves no usable style, for example when every entry
     * has a null range or style.
     */
    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        //设置单元格样式
        if (areasStyles == null || areasStyles.size() == 0) return;
        Object paras = packageAreaStyles(areasStyles);
        if (paras != null)
            clientViewProxy.invokeControlMethod(key, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), new Object[]{paras});
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order in the payload; isrow only chooses between
     * the row and column control method, the map is the same for both.
     */
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
        //插入行列
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("range", range);
        parasmap.put("index", index);
        parasmap.put("count", count);
        parasmap.put("styleIndex", styleIndex);
        parasmap.put("allowSize", allowSize);
        if (isrow) {
            clientViewProxy.invokeControlMethod(key, SpreadProperties.FieldInsertMethod.FIELDINSERTROW.k(), new Object[] {parasmap});
        } else {
            clientViewProxy.invokeControlMethod(key, SpreadProperties.FieldInsertMethod.FIELDINSERTCOL.k(), new Object[] {parasmap});
        }
    }

    /**
     * Delegates with allowSize set to true.
     */
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
        //插入行列
        fieldInsertRowCol( range,  index,  count,  styleIndex,  isrow,  true);
    }

    /**
     * Only range, index and count are sent; there is no styleIndex or allowSize as on the insert
     * side.
     */
    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
        //删除行列
        Map<String, Object> parasmap = new LinkedHashMap<>();
        // A fresh CellArea built from the four coordinates is sent instead of the caller's object,
        // so only those four values are carried, whatever other state the argument holds.
        CellArea range01 = new CellArea(range.getR(), range.getC(), range.getRc(), range.getCc());
        parasmap.put("range", range01);
        parasmap.put("index", index);
        parasmap.put("count", count);
        if (isrow) {
            clientViewProxy.invokeControlMethod(key, SpreadProperties.FieldDelMethod.FIELDDELROW.k(), new Object[] {parasmap});
        } else {
            clientViewProxy.invokeControlMethod(key, SpreadProperties.FieldDelMethod.FIELDDELCOL.k(), new Object[] {parasmap});
        }
    }

    /**
     * Delegates with quickAddNew false, so "showAddBtnWhenNoData" is sent as false.
     */
    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        setFListCells(cells, fuzzyQuery, combobox, false);
    }

    /**
     * Every ECell is reduced to its row and column; values on the cells are not sent. The cells
     * list must not be null.
     */
    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
        List<Map<String, Integer>> celllist = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Integer> cellmap = new HashMap<>();
            cellmap.put("r", cell.getRow());
            cellmap.put("c", cell.getCol());
            celllist.add(cellmap);
        }
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("cell", celllist);
        // Booleans are sent as integers: fuzzyQuery true gives selectType 0, false gives 1;
        // combobox true gives dst 1, false gives 0.
        parasmap.put("selectType", fuzzyQuery ? 0 : 1);
        parasmap.put("dst", combobox ? 1 : 0);
        parasmap.put("showAddBtnWhenNoData", quickAddNew);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] {parasmap });
    }

    /**
     * Same flags as setFListCells but for whole areas, and no "showAddBtnWhenNoData" key is sent
     * at all.
     */
    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("cell", cellAreas);
        parasmap.put("selectType", fuzzyQuery ? 0 : 1);
        parasmap.put("dst", combobox ? 1 : 0);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] {parasmap });
    }

    /**
     * Passes the list through unchanged; there is no null or empty check here.
     */
    @Override
    public void setComboCell(List<ComboboxCell> comboboxCells) {
        //设置下拉框样式单元格
        clientViewProxy.invokeControlMethod(key, "setComboCell", new Object[] {comboboxCells});
    }

    /**
     * Passes the list through unchanged under "setBtnCell".
     */
    @Override
    public void setBtnCell(List<ButtonCell> buttonCells) {
        //设置按钮样式单元格
        clientViewProxy.invokeControlMethod(key, "setBtnCell", new Object[] {buttonCells});
    }

    /**
     * Same payload type as setBtnCell but sent to a separate client method.
     */
    @Override
    public void setCustomBtnCell(List<ButtonCell> buttonCells) {
        //设置按钮样式单元格
        clientViewProxy.invokeControlMethod(key, "setCustomBtnCell", new Object[] {buttonCells});
    }

    /**
     * Shares the client method "setCellTag" with clearRowCellTags3, clearColCellTags3 and
     * setCellTags.
     */
    @Override
    public void setCellTag(List<RedPointCell> redPointCells) {
        //设置格式变红
        clientViewProxy.invokeControlMethod(key, "setCellTag", new Object[] {redPointCells});
    }

    /**
     * Builds one tag per cell with "st" false for count rows below rowIndex across columns
     * startCol to endCol inclusive. A count of zero or less still sends a call with an empty list.
     */
    @Override
    public void clearRowCellTags3(int rowIndex, int count,int startCol, int endCol) {
        //清除行的单元格标记
        List<Map<String, Object>> cellTags = new ArrayList<>(10);
        if (count > 0){
            for (int i = 0; i < count; i++) {
                for (int j = startCol; j <= endCol; j++) {
                    Map<String, Object> cellTag = new HashMap<>(16);
                    // The first row cleared is rowIndex + 1: rowIndex 4, count 2, columns 1 to 3
                    // gives rows 5 and 6 by columns 1, 2, 3, six tags in all.
                    cellTag.put("r", rowIndex + i + 1);
                    cellTag.put("c", j);
                    cellTag.put("st", false);
                    cellTag.put("pos", 3);
                    cellTags.add(cellTag);
                }
            }
        }
        clientViewProxy.invokeControlMethod(key, "setCellTag", new Object[] {cellTags});
    }

    /**
     * Column version of clearRowCellTags3: columns colIndex + 1 to colIndex + count over rows
     * startRow to endRow inclusive; if startRow is greater than endRow an empty list is sent.
     */
    @Override
    public void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {
        //清除列的单元格标记
        List<Map<String, Object>> cellTags = new ArrayList<>(10);
        for (int i = startRow; i <= endRow; i++){
            if (count > 0){
                for (int j = 0; j < count; j++) {
                    Map<String, Object> cellTag = new HashMap<>(16);
                    cellTag.put("r", i);
                    // Example: colIndex 2, count 1, rows 0 to 1 gives tags at (0, 3) and (1, 3).
                    cellTag.put("c",colIndex + j + 1);
                    cellTag.put("st", false);
                    cellTag.put("pos", 3);
                    cellTags.add(cellTag);
                }
            }
        }
        clientViewProxy.invokeControlMethod(key, "setCellTag", new Object[] {cellTags});
    }

    /**
     * Areas go under "range" with no null check, so a null list is sent as null.
     */
    @Override
    public void resetCell(List<CellArea> areas) {
        //重置区域单元格
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("range", areas);
        clientViewProxy.invokeControlMethod(key, "resetCell", new Object[] {parasmap});
    }

    /**
     * Nothing is returned; the JSON comes back through the callback method named here.
     */
    @Override
    public void getSpreadJson(String callBack_MethodName) {
        //获取控件的json
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", callBack_MethodName);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), new Object[] {params });
    }

    /**
     * The map is wrapped in a one-element list before sending; the sheet index travels as the
     * string si.
     */
    @Override
    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {
        //获取区域样式
        Map<String, Object> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("range", area);
        params.put("si", si);
        params.put("invokemethod", callBack_MethodName);
        clientViewProxy.invokeControlMethod(key, "getRangeStyles", new Object[] {Lists.newArrayList(params)});
    }

    /**
     * Same callback pattern as getRangeStyles, with the compression flag passed through.
     */
    @Override
    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {
        Map<String, Object> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("compression", compression);
        params.put("si", si);
        params.put("invokemethod", callBack_MethodName);
        clientViewProxy.invokeControlMethod(key, "getLockedCells", new Object[] {Lists.newArrayList(params)});
    }

    /**
     * Sets data for one cell only; data is sent as given, with no conversion.
     */
    @Override
    public void setLookupData(ECell cell, Object data) {
        //设置查询数据
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("r", cell.getRow());
        parasmap.put("c", cell.getCol());
        parasmap.put("data", data);
        clientViewProxy.invokeControlMethod(key, "setLookupData", new Object[] {parasmap});
    }

    /**
     * Only row and column of each cell are sent; the call is skipped when the list is empty, but a
     * null list throws.
     */
    @Override
    public void setCustomFormulaCell(List<ECell> cells) {
        //设置自定义公式单元格
        List<Object> paraslist = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Integer> parasmap = new LinkedHashMap<>();
            parasmap.put("r", cell.getRow());
            parasmap.put("c", cell.getCol());
            paraslist.add(parasmap);
        }
        if (paraslist.size() > 0) {
            Map<String, Object> cellsmap = new HashMap<>();
            cellsmap.put("cell", paraslist);
            clientViewProxy.invokeControlMethod(key,
                    SpreadProperties.SetCustomFormulaCellMethod.SETCUSTOMFORMULACELL.k(), new Object[] {cellsmap});
        }
    }

    /**
     * Sends an empty argument array, so the client decides which cells are affected.
     */
    @Override
    public void setAllCustomFormulaCell() {
        //设置自定义公式单元格
        clientViewProxy.invokeControlMethod(key, "setAllCustomFormulaCell", new Object[0]);
    }

    /**
     * Passes the formula definitions through as one argument.
     */
    @Override
    public void registerCustomFormula(List<CustomFormula> customFormulas) {
        //注册自定义公式
        clientViewProxy.invokeControlMethod(key, SpreadProperties.RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), new Object[] {customFormulas});
    }

    /**
     * Passes the formula cells through as one argument.
     */
    @Override
    public void setFormula(List<FormulaCell> formulaCells) {
        //设置公式
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetFormulaMethod.SETFORMULA.k(), new Object[] {formulaCells});
    }

    /**
     * Flattens the area into r, c, rc and cc keys so triggerSel can travel in the same map.
     */
    @Override
    public void setSelections(CellArea cellArea, boolean triggerSel) {
        //单元格选中
        Map<String, Object> params = new HashMap<>(16);
        params.put("r", cellArea.getR());
        params.put("c", cellArea.getC());
        params.put("rc", cellArea.getRc());
        params.put("cc", cellArea.getCc());
        params.put("triggerSel", triggerSel);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), new Object[] {params});
    }

    /**
     * Sends the CellArea object itself, without a triggerSel flag, to the same client method.
     */
    @Override
    public void setSelections(CellArea cellArea) {
        //单元格选中
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), new Object[] {cellArea });
    }

    /**
     * Only the file name is sent.
     */
    @Override
    public void exportExcelFile(String fileName) {
        //导出excel
        Map<String, String> parasmap = new HashMap<>();
        parasmap.put("fileName", fileName);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.ExportExcelFileMethod.EXPORTEXCELFILE.k(), new Object[] {parasmap });
    }

    /**
     * Lock entries (isLock 1) come before unlock entries (isLock 0) in one list, sent in one call;
     * both lists must be non-null, and the call is skipped when both are empty.
     */
    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
        //锁定工具栏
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
        if (locks.size() > 0)
            clientViewProxy.invokeControlMethod(key, SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), new Object[] {locks});
    }

    /**
     * Can issue up to three calls: a bulk show, a bulk hide, then one call with the per-item
     * entries, where show entries precede hide entries.
     */
    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
        //隐藏右键菜单项
        List<Object> paraslist = new ArrayList<>();
        if (showItems != null && showItems.size() > 0) {
            // The bulk case is chosen by list size alone: when the list has as many elements as
            // ContextMenuItemsEnum has constants, a single map without names is sent at once and
            // no per-item entries are added for that list.
            if (showItems.size() == ContextMenuItemsEnum.values().length) {
                Map<String, Object> lockmap = new HashMap<>();
                lockmap.put("isHide", 0);
                clientViewProxy.invokeControlMethod(key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] {lockmap });
            } else {
                for (ContextMenuItemsEnum showItem : showItems) {
                    Map<String, Object> lockmap = new LinkedHashMap<>();
                    lockmap.put("name", showItem.getNumber());
                    lockmap.put("isHide", 0);
                    paraslist.add(lockmap);
                }
            }
        }
        // Same size test for the hide list; per-item hide entries are appended after any per-item
        // show entries.
        if (hideItems != null && hideItems.size() > 0) {
            if (hideItems.size() == ContextMenuItemsEnum.values().length) {
                Map<String, Object> lockmap = new HashMap<>();
                lockmap.put("isHide", "1");
                clientViewProxy.invokeControlMethod(key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] {lockmap });
            } else {
                for (ContextMenuItemsEnum hideItem : hideItems) {
                    Map<String, Object> lockmap = new LinkedHashMap<>();
                    lockmap.put("name", hideItem.getNumber());
                    lockmap.put("isHide", 1);
                    paraslist.add(lockmap);
                }
            }
        }
        if (paraslist.size() > 0)
            clientViewProxy.invokeControlMethod(key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] {paraslist });
    }

    /**
     * Like hideContextMenuItems but takes raw item keys and has no bulk case, so every key becomes
     * its own entry; shows precede hides and one call carries both.
     */
    @Override
    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {
        //隐藏右键菜单项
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
        if (paraslist.size() > 0)
            clientViewProxy.invokeControlMethod(key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] {paraslist });
    }

    /**
     * 添加菜单
     * @param contextMenuWorkArea 菜单项参数：行和列 START行 END行,START列 END
     */
    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
        // Registers one menu item whose name is the callback method; the work area must be
        // non-null because its list is read without a check.
        Map<String, Object> paras = new HashMap<>();
        paras.put("callback", "invokeAction");
        List<Object> items = new ArrayList<>();
        Map<String, Object> items_map = new HashMap<>();
        paras.put("items",items);
        items.add(items_map);
        items_map.put("name", callBackMethod);
        items_map.put("text", title);
        items_map.put("workArea", contextMenuWorkArea.getList());
        clientViewProxy.invokeControlMethod(key, "addContextMenuItems", new Object[] {paras });
    }

    /**
     * Each name becomes its own {name} map; null or empty input sends nothing.
     */
    @Override
    public void deleteContextMenuItems(String[] name) {
        if (name != null && name.length > 0) {
            List<Map<String, String>> params = new LinkedList<>();
            for (int i = 0; i < name.length; i++) {
                Map<String, String> para = new HashMap<>(2);
                para.put("name", name[i]);
                params.add(para);
            }

            clientViewProxy.invokeControlMethod(key, "deleteContextMenuItems", new Object[] {params });
        }
    }

    /**
     * Text is passed through unchanged.
     */
    @Override
    public void setDisplayLeftText(String text) {
        //设置状态栏左侧文本
        clientViewProxy.invokeControlMethod(key, "setDisplayLeftText", new Object[] {text });
    }

    /**
     * Text is passed through unchanged.
     */
    @Override
    public void setDisplayCenterText(String text) {
        //设置状态栏中部文本
        clientViewProxy.invokeControlMethod(key, "setDisplayCenterText", new Object[] {text });
    }

    /**
     * No null or empty check; the list is sent as given.
     */
    @Override
    public void clearCellsStyle(List<CellArea> cellAreas) {
        //清空单元格样式
        clientViewProxy.invokeControlMethod(key, "clearCellsStyle", new Object[] {cellAreas });
    }

    /**
     * Entries for needControl come before those for notneedControl, each item mapped by its
     * number; the call is skipped when both lists are null or empty.
     */
    @Override
    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {
        //控制工具栏
        List<Object> paraslist = new ArrayList<>();
        if (needControl != null && needControl.size() > 0) {
            for (ToolBarItemsEnum toolBarItemsEnum : needControl) {
                Map<String, String> parasmap = new HashMap<>();
                parasmap.put("name", toolBarItemsEnum.getNumber());
                parasmap.put("isCtl","true\'");
                paraslist.add(parasmap);
            }
        }
        if (notneedControl != null && notneedControl.size() > 0) {
            for (ToolBarItemsEnum toolBarItemsEnum : notneedControl) {
                Map<String, String> parasmap = new HashMap<>();
                parasmap.put("name", toolBarItemsEnum.getNumber());
                parasmap.put("isCtl","false\'");
                paraslist.add(parasmap);
            }
        }
        if (paraslist.size() > 0)
            clientViewProxy.invokeControlMethod(key, "controlToolbarItems", new Object[] {paraslist });
    }

    /**
     * Sends an empty map as the argument.
     */
    @Override
    public void closeToolbar() {
        //关闭工具栏
        Map<String, Boolean> parasmap = new HashMap<>();
        clientViewProxy.invokeControlMethod(key, SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), new Object[] {parasmap });
    }

    /**
     * Sends the close command first, then the expand-button visibility in a second call.
     */
    @Override
    public void closeToolbar(Boolean showExpandBtnVisible) {
        //关闭工具栏
        Map<String, Boolean> parasmap = new HashMap<>();
        clientViewProxy.invokeControlMethod(key, SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), new Object[] {parasmap });
        setToolbarExpandBtnVisible(showExpandBtnVisible);
    }

    /**
     * A null visible is put into the map and sent as null.
     */
    @Override
    public void setToolbarExpandBtnVisible(Boolean visible) {
        //工具展开按钮
        Map<String, Boolean> parasmap = new HashMap<>();
        parasmap.put("visible", visible);
        clientViewProxy.invokeControlMethod(key, "setExpandBtnVisible", new Object[] {parasmap });
    }

    /**
     * Passes the frozen-sheet settings through unchanged.
     */
    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        clientViewProxy.invokeControlMethod(key, "frozenSheet", new Object[] {frozenInfo });
    }

    /**
     * No empty check, so a null or empty row list is still sent.
     */
    @Override
    public void setRowsAutoFit(List<Integer> rows) {
        //自适应行高
        Map<String, List<Integer>> paras = new HashMap<>();
        paras.put(SpreadProperties.AutoFitRows .R.k(), rows);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.AutoFitRows .AUTOFITROWS.k(), new Object[] {paras });
    }

    /**
     * Column counterpart of setRowsAutoFit with the same unchecked list.
     */
    @Override
    public void setColsAutoFit(List<Integer> cols) {
        //自适应列宽
        Map<String, List<Integer>> paras = new HashMap<>();
        paras.put(SpreadProperties.AutoFitColumns .C.k(), cols);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.AutoFitColumns .AUTOFITCOLUMNS.k(), new Object[] {paras });
    }

    /**
     * Passes the shortcut settings through unchanged.
     */
    @Override
    public void setShortcutKey(Shortcut shortcut) {
        //快捷键设置
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetShortcutKey.SETSHORTCUTKEY.k(), new Object[] {shortcut });
    }

    /**
     * Passes the workbook options through unchanged.
     */
    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {
        //工作簿选项设置
        clientViewProxy.invokeControlMethod(key, "setWorkbookOptions", new Object[] {workbookOptions });
    }

    /**
     * Returns a list of {range, style} maps, or null when no entry yields any style, so callers
     * can skip the client call.
     */
    private Object packageAreaStyles(List<AreasStyle> areasStyles) {
        List<Object> rangestyles = new ArrayList<>();
        for (AreasStyle areasStyle : areasStyles) {
            if (areasStyle == null || areasStyle.getRange() == null || areasStyle.getStyle() == null)
                continue;
            List<CellArea> areas = areasStyle.getRange();
            if (areas == null || areas.size() == 0) continue;
            CellStyleInfo cellStyleInfo = areasStyle.getStyle();
            // getDeclaredFields reads only fields declared on the style's runtime class; fields
            // inherited from a superclass are not included.
            Field[] fields = cellStyleInfo.getClass().getDeclaredFields();
            Map<String, Object> style = new LinkedHashMap<>();
            Map<String, Object> bls = new LinkedHashMap<>();
            for (Field field : fields) {
                String fieldname = field.getName();
                Object value = null;
                // A field that cannot be read leaves value null and is skipped like an unset
                // field, so a read failure never aborts the packaging.
                try {
                    ReflectionUtils.makeAccessible(field);
                    value = field.get(cellStyleInfo);
                } catch (Exception ignore) {
                    // NO-OP
                }
                if (value == null) continue;
                // bls and blc are gathered into a nested map that later goes under "bl" instead of
                // staying at the top level.
                if ("bls".equals(fieldname) || "blc".equals(fieldname)) bls.put(fieldname, value);
                else if ("ha".equals(fieldname) || "va".equals(fieldname)) {
                    // ha and va are kept only as non-negative Integers: ha = -1 is dropped, va = 1
                    // is kept.
                    if (value instanceof Integer && (Integer) value >= 0)
                        style.put(fieldname, value);
                } else
                    style.put(fieldname, value);
            }
            // Example: blc set, bls null, va 1, ha -1 gives style {va: 1, bl: {blc: value}}, with
            // other fields in declaration order.
            if (bls.size() > 0) style.put("bl", bls);
            if (style.size() > 0 && areas.size() > 0) {
                Map<String, Object> rangestyle = new LinkedHashMap<>();
                rangestyle.put("range", areas);
                rangestyle.put("style", style);
                rangestyles.add(rangestyle);
            }
        }
        // An entry whose fields are all null contributes nothing, so input with only such entries
        // returns null.
        if (rangestyles.size() > 0)
            return rangestyles;
        return null;
    }

    /**
     * Delegates to the four-area version with an empty attachment text.
     */
    @Override
    public void setDisplayContent(String status, String cellMsg, String convertStatus) {
        // 状态栏3段
        setDisplayContent("", status, cellMsg, convertStatus);
    }

    /**
     * Builds four status-bar areas, each with a fixed width, colour "#000000" and a layout value;
     * the list order is attachment, status, convertStatus, cellMsg, which is not the argument
     * order.
     */
    @Override
    public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus) {
        // 状态栏4段
        Map<String, Object> attachementArea = getStatusBarArea("attachement",attachement,"60pt", "#000000", "flex-start");
        Map<String, Object> statusArea = getStatusBarArea("status",status,"8%", "#000000", "flex-grow");
        Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg",cellMsg,"55%", "#000000", "flex-grow");
        Map<String, Object> convertStatusArea = getStatusBarArea("convertStatus",convertStatus,"15%", "#000000", "flex-grow");
        List<Map<String,Object>> areaList = new ArrayList<>();
        areaList.add(attachementArea);
        areaList.add(statusArea);
        areaList.add(convertStatusArea);
        areaList.add(cellMsgArea);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), new Object[] {areaList});
    }

    /**
     * Static, so the parameter key is the area's own identifier and cannot refer to the control
     * key field; text goes at the top level and w, fc and gr in a nested style map.
     */
    private static Map<String,Object> getStatusBarArea(String key, String text, String w, String fc, String gr){
        Map<String,Object> area = new LinkedHashMap<>();
        area.put(SpreadProperties.SetDisplayContentMethod.key.k(), key);
        area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(),text);
        Map<String,Object> areaStyle = new LinkedHashMap<>();
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(),w);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(),fc);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(),gr);
        area.put(SpreadProperties.SetDisplayContentMethod.s.k(),areaStyle);
        return area;
    }

    /**
     * Widths come back through the named callback; the array is put into the map as it is.
     */
    @Override
    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {
        //获取所选列宽度
        Map<String, Object> paras = new HashMap<>();
        paras.put("index", cols);
        paras.put("callback", "invokeAction");
        paras.put("invokemethod", callBackMethodName);
        clientViewProxy.invokeControlMethod(key, "getColumnsWidth", new Object[] {paras });
    }

    /**
     * Converts the list to an array and delegates; a null list throws.
     */
    @Override
    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {
        getColumnsWidth(cols.toArray(new Integer[0]), callBackMethodName);
    }

    /**
     * Heights come back through the named callback, in the same shape as getColumnsWidth.
     */
    @Override
    public void getRowsHeight(Integer[] rows, String callBackMethodName) {
        //获取所选行高度
        Map<String, Object> paras = new HashMap<>();
        paras.put("index", rows);
        paras.put("callback", "invokeAction");
        paras.put("invokemethod", callBackMethodName);
        clientViewProxy.invokeControlMethod(key, "getRowsHeight", new Object[] {paras });
    }

    /**
     * Converts the list to an array and delegates; a null list throws.
     */
    @Override
    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {
        getRowsHeight(rows.toArray(new Integer[0]),callBackMethodName);
    }

    /**
     * Options are sent only when showCheckBox is non-null; otherwise the payload holds only "c"
     * and maxLevel and default_collapsed are dropped. maxLevel may be null inside options.
     */
    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel,
                                 boolean default_collapsed) {
        Map<Object, Object> datas = new HashMap<>();
        Map<String, Object> options = new HashMap<>();
        if (showCheckBox != null) {
            options.put("showCheckBox", showCheckBox);
            options.put("maxLevel", maxLevel);
            options.put("collapsed", default_collapsed);
        }
        if (options.size() > 0) {
            datas.put("options", options);
        }
        datas.put("c", col);
        clientViewProxy.invokeControlMethod(key, "setOutlineColumn", new Object[] {datas});
    }

    /**
     * Same as the boolean overload but "collapsed" carries per-key flags; they are also dropped
     * when showCheckBox is null.
     */
    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel,
                                 Map<Integer, Boolean> collapsedFlags) {
        Map<Object, Object> datas = new HashMap<>();
        Map<String, Object> options = new HashMap<>();
        if (showCheckBox != null) {
            options.put("showCheckBox", showCheckBox);
            options.put("maxLevel", maxLevel);
            options.put("collapsed", collapsedFlags);
        }
        if (options.size() > 0) {
            datas.put("options", options);
        }
        datas.put("c", col);
        clientViewProxy.invokeControlMethod(key, "setOutlineColumn", new Object[] {datas});
    }

    /**
     * The sheet index is sent as an int here; the node data comes back through the callback.
     */
    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {
        Map<String, Object> params = new HashMap<>();
        params.put("si", si);
        params.put("callback", "invokeAction");
        params.put("invokemethod", callbackMethod);
        clientViewProxy.invokeControlMethod(key, "getOutlineColumnNode", new Object[] {params});
    }

    /**
     * Delegates with a delay of 100.
     */
    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen) {
        this.setVirtualMode(callbackMethod, isopen, 100);
    }

    /**
     * "delay" is left out of the payload when delay is null rather than being sent as null.
     */
    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {
        Map<String, Object> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", callbackMethod);
        params.put("isOpen", isopen);
        if (delay != null) {
            params.put("delay", delay);
        }
        clientViewProxy.invokeControlMethod(key, "setVirtualMode", new Object[]{params});
    }

    /**
     * Wraps the single sheet spec in a one-element array under "sheets", so one call adds one
     * sheet.
     */
    @Override
    public void addSheets(int index, String name, int rc, int cc) {
        //动态添加sheet
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> fea = new HashMap<>();
        Object[] objects = new Object[1];
        objects[0] = params;
        params.put("index", index);
        params.put("name", name);
        params.put("rc", rc);
        params.put("cc", cc);
        fea.put("sheets", objects);
        clientViewProxy.invokeControlMethod(key, "addSheets", new Object[] {fea });

    }

    /**
     * Uses the same client method as updateCellValue but sends a map with si and cells instead of
     * a bare list.
     */
    @Override
    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {
        //更新单元格的值
        Map<String, Object> para = new HashMap<>();
        para.put("si", si);
        para.put("cells", parameters);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), new Object[] {para });
    }

    /**
     * The caller supplies the whole map, including any sheet index; nothing is added.
     */
    @Override
    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {
        //设置列的宽度
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[] {parasmap});
    }

    /**
     * appendRowCols with "si" added to each payload; non-positive counts still skip their
     * direction.
     */
    @Override
    public void appendRowColsAddSheet(int rows, int cols, int si) {
        //插行插列
        if (rows > 0) {
            Map<String, Integer> rowcounts = new HashMap<>();
            rowcounts.put("count", rows);
            rowcounts.put("si", si);
            clientViewProxy.invokeControlMethod(key, "appendRows", new Object[] {rowcounts});
        }
        if (cols > 0) {
            Map<String, Integer> colcounts = new HashMap<>();
            colcounts.put("count", cols);
            colcounts.put("si", si);
            clientViewProxy.invokeControlMethod(key, "appendCols", new Object[] {colcounts});
        }
    }

    /**
     * Note the argument order count then index; one group {index, count} is sent per call, and
     * isRow chooses row or column outlines.
     */
    @Override
    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {
        //设置行 or 列组合数目
        Map<String, Object> feature = new HashMap<>();
        LinkedHashMap<String, Object> rowcounts = new LinkedHashMap<>();
        Object[] objects = new Object[1];
        rowcounts.put("index", index);
        rowcounts.put("count", count);
        objects[0] = rowcounts;
        feature.put("groups", objects);
        feature.put("si", si);
        if (isRow) {
            clientViewProxy.invokeControlMethod(key, "setRowOutlines", new Object[] {feature });
        } else {
            clientViewProxy.invokeControlMethod(key, "setColumnOutlines", new Object[] {feature });
        }


    }

    /**
     * The levels array runs from 0 to maxlevels inclusive.
     */
    @Override
    public void expandRowOrColOutlines(int maxlevels,boolean expand,int si, boolean isRow) {
        // 展开或折叠 0 到 maxlevels 的所有层级
        Map<String, Object> feature = new HashMap<>();
        // maxlevels 2 gives [0, 1, 2]; -1 gives an empty array, and anything below -1 makes the
        // array size negative and throws.
        Integer[] levels = new Integer[maxlevels + 1];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = i;
        }
        feature.put("levels", levels);
        feature.put("expand", expand);
        feature.put("si", si);
        if (isRow) {
            clientViewProxy.invokeControlMethod(key, "expandRowOutlines", new Object[] {feature });
        } else {
            clientViewProxy.invokeControlMethod(key, "expandColumnOutlines", new Object[] {feature });
        }

    }

    /**
     * Like insertRowCol with "si" added, and copyStyle is always false.
     */
    @Override
    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {
        //插入行列
        if (rowindexs != null && rowindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("status", "true");
            parasmap.put("data", rowindexs);
            parasmap.put("si", si);
            parasmap.put("copyStyle", false);
            clientViewProxy.invokeControlMethod(key, "insertRow", new Object[] {parasmap});
        }
        if (colindexs != null && colindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("status", "true");
            parasmap.put("data", colindexs);
            parasmap.put("copyStyle", false);
            parasmap.put("si", si);
            clientViewProxy.invokeControlMethod(key, "insertCol", new Object[] {parasmap});
        }
    }

    /**
     * The packaged styles go under "data" next to "si"; the call is skipped when packaging returns
     * null.
     */
    @Override
    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {
        //设置单元格样式
        Map<String, Object> featuer = new HashMap<>();
        if (areasStyles == null || areasStyles.size() == 0) return;
        Object paras = packageAreaStyles(areasStyles);
        featuer.put("si", si);
        featuer.put("data", paras);
        if (paras != null)
            clientViewProxy.invokeControlMethod(key, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), new Object[]{featuer});
    }

    /**
     * Pass-through for caller-built tag maps; null or empty input sends nothing.
     */
    @Override
    public void setCellTags(List<Map<String, Object>> cellTags) {
        if (cellTags == null || cellTags.size() == 0) return;
        clientViewProxy.invokeControlMethod(key, "setCellTag", new Object[] {cellTags});
    }

    /**
     * Wraps all comments in one {si, options} entry inside a one-element list; null or empty data
     * sends nothing.
     */
    @Override
    public void setComment(List<Map<String, Object>> data, int si) {
        if (data == null || data.size() == 0) return;
        List<Map<String, Object>> data11 = new ArrayList<>();
        Map<String, Object> optionMap1 = new HashMap<>();
        optionMap1.put("si", si);
        optionMap1.put("options", data);
        data11.add(optionMap1);
        clientViewProxy.invokeControlMethod(key, "setComment", new Object[] {data11 });
    }

    /**
     * 添加菜单,允许父子菜单
     * @param contextMenuWorkArea 菜单项参数：行和列 START行 END ,START列 END
     */
    @Override
    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {
        // Same as the three-argument version but adds "subMenu" only when the list is non-empty;
        // the work area must again be non-null.
        Map<String, Object> paras = new HashMap<>();
        paras.put("callback", "invokeAction");
        List<Object> items = new ArrayList<>();
        Map<String, Object> items_map = new HashMap<>();
        paras.put("items",items);
        items.add(items_map);
        items_map.put("name", callBackMethod);
        items_map.put("text", title);
        items_map.put("workArea", contextMenuWorkArea.getList());
        if (subMenus != null && !subMenus.isEmpty()) {
            items_map.put("subMenu", subMenus);
        }

        clientViewProxy.invokeControlMethod(key, "addContextMenuItems", new Object[] {paras });
    }

    /**
     * Builds one entry per MenuItem, all sharing the same work area when one is given; a null work
     * area just leaves "workArea" out. Null or empty menuItems sends nothing.
     */
    @Override
    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {
        if (menuItems != null && menuItems.size() > 0) {
            Map<String, Object> paras = new HashMap<>();
            paras.put("callback", "invokeAction");
            List<Object> items = new ArrayList<>(menuItems.size());
            paras.put("items",items);
            for (MenuItem menuItem : menuItems) {
                // The initial capacity is only a sizing hint and does not limit the map.
                Map<String, Object> items_map = new HashMap<>(menuItems.size());
                items_map.put("name", menuItem.getName());
                items_map.put("text", menuItem.getText());
                if (contextMenuWorkArea != null) {
                    items_map.put("workArea", contextMenuWorkArea.getList());
                }
                // Only one sub-menu level is sent: each sub item contributes its name and text,
                // and any deeper sub items are not read.
                if (menuItem.getSubMenuItems() != null && !menuItem.getSubMenuItems().isEmpty()) {
                    List<Map<String, Object>> subMenus = new ArrayList<Map<String, Object>>(menuItem.getSubMenuItems().size());
                    for (MenuItem subMenuItem : menuItem.getSubMenuItems()) {
                        Map<String, Object> subMenuProp = new HashMap<>(2);
                        subMenuProp.put("name", subMenuItem.getName());
                        subMenuProp.put("text", subMenuItem.getText());
                        subMenus.add(subMenuProp);
                    }
                    items_map.put("subMenu", subMenus);
                }

                items.add(items_map);
            }
            clientViewProxy.invokeControlMethod(key, "addContextMenuItems", new Object[] {paras });
        }
    }

    /**
     * 隐藏右键菜单项、子菜单
     */
    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
        //隐藏右键菜单项
        List<Object> paraslist = new ArrayList<>();
        // Show entries are sent before hide entries; null items are skipped.
        if (showItems != null && showItems.size() > 0) {
            for (MenuItem menuItem : showItems) {
                if (menuItem == null) {
                    continue;
                }
                Map<String, Object> paramMap = new HashMap<>(2);
                paramMap.put("isHide",0);
                paramMap.put("name",menuItem.getName());
                paraslist.add(paramMap);
                // A shown parent adds its own entry plus one entry per sub item, each naming the
                // parent and the sub item.
                if (menuItem.getSubMenuItems() != null) {
                    for (MenuItem subItem : menuItem.getSubMenuItems()) {
                        Map<String, Object> paramMap2 = new HashMap<>(2);
                        paramMap2.put("isHide",0);
                        paramMap2.put("name",menuItem.getName());
                        paramMap2.put("subMenu",subItem.getName());
                        paraslist.add(paramMap2);
                    }
                }
            }
        }

        if (hideItems != null && hideItems.size() > 0) {
            for (MenuItem menuItem : hideItems) {
                if (menuItem == null) {
                    continue;
                }
                // A hidden item with a non-null sub list emits only sub-item entries, never one
                // for the parent; with an empty sub list it emits nothing. Only a null sub list
                // hides the parent itself.
                if (menuItem.getSubMenuItems() != null) {
                    for (MenuItem subItem : menuItem.getSubMenuItems()) {
                        Map<String, Object> paramMap2 = new HashMap<>(2);
                        paramMap2.put("isHide",1);
                        paramMap2.put("name",menuItem.getName());
                        paramMap2.put("subMenu",subItem.getName());
                        paraslist.add(paramMap2);
                    }
                } else {
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("isHide",1);
                    paramMap.put("name",menuItem.getName());
                    paraslist.add(paramMap);
                }
            }
        }
        if (paraslist.size() > 0)
            clientViewProxy.invokeControlMethod(key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] {paraslist});
    }

    /**
     *  某行下插入行
     */
    @Override
    public void insertRowsBelow(List<Integer> rowindexs,boolean copyStyle) {
        // Same payload as insertRowCol with copyStyle, plus "dir" set to "bottom"; null or empty
        // input sends nothing.
        if (rowindexs != null && rowindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", rowindexs);
            parasmap.put("dir", "bottom");
            clientViewProxy.invokeControlMethod(key, "insertRow", new Object[] {parasmap});
        }
    }

    /**
     *  某列右边插入列
     */
    public void insertColsAfter(List<Integer> colindexs,boolean copyStyle) {
        // Column counterpart of insertRowsBelow with "dir" set to "after".
        if (colindexs != null && colindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", colindexs);
            parasmap.put("dir", "after");
            clientViewProxy.invokeControlMethod(key, "insertCol", new Object[] {parasmap});
        }
    }

    /**
     * Expands to consecutive indices: rowIndex 3, count 2 gives [3, 4]; a non-positive count sends
     * nothing.
     */
    @Override
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        if (count > 0) {
            List<Integer> rowindexs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rowindexs.add(i + rowIndex);
            }
            this.insertRowsBelow(rowindexs, copyStyle);
        }
    }

    /**
     * Expands to consecutive indices: colIndex 0, count 3 gives [0, 1, 2]; a non-positive count
     * sends nothing.
     */
    @Override
    public void insertColsAfter(int colIndex, int count, boolean copyStyle) {
        if (count > 0) {
            List<Integer> colindexs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                colindexs.add(i + colIndex);
            }
            this.insertColsAfter(colindexs, copyStyle);
        }
    }

    /**
     * One visibility value is applied to every listed row; null or empty input sends nothing.
     */
    @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
        //显示隐藏行
        if (rowindexs == null || rowindexs.size() == 0) return;
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("rows",rowindexs);
        parasmap.put("value",isVisible);
        clientViewProxy.invokeControlMethod(key, "setRowsVisible", new Object[] {parasmap});
    }

    /**
     * Column version of setRowsVisible, keyed by "cols".
     */
    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
        //显示隐藏列
        if (colindexs == null || colindexs.size() == 0) return;
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("cols", colindexs);
        parasmap.put("value", isVisible);
        clientViewProxy.invokeControlMethod(key, "setColumnsVisible", new Object[] {parasmap });
    }

    /**
     * The four-flag setFListCells payload plus "lockClickable".
     */
    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        List<Map<String, Integer>> celllist = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Integer> cellmap = new HashMap<>();
            cellmap.put("r", cell.getRow());
            cellmap.put("c", cell.getCol());
            celllist.add(cellmap);
        }
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("cell", celllist);
        parasmap.put("selectType", fuzzyQuery ? 0 : 1);
        parasmap.put("dst", combobox ? 1 : 0);
        parasmap.put("showAddBtnWhenNoData", showAddBtnWhenNoData);
        //允许触发按钮事件
        parasmap.put("lockClickable", lockClickable);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] {parasmap });
    }

    /**
     * Area version carrying both "showAddBtnWhenNoData" and "lockClickable", unlike the three-flag
     * overload.
     */
    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("cell", cellAreas);
        parasmap.put("selectType", fuzzyQuery ? 0 : 1);
        parasmap.put("dst", combobox ? 1 : 0);
        parasmap.put("showAddBtnWhenNoData", showAddBtnWhenNoData);
        //允许触发按钮事件
        parasmap.put("lockClickable", lockClickable);
        clientViewProxy.invokeControlMethod(key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] {parasmap });

    }

    /**
     * Null entries are skipped; if every entry is null an empty list is still sent.
     */
    @Override
    public void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos) {
        if (cellGroupNodeInfos == null || cellGroupNodeInfos.isEmpty()) return;
        List<Map<String, Object>> parameters = new LinkedList<>();

        for (CellGroupNodeInfo info : cellGroupNodeInfos) {
            if (info == null) continue;
            parameters.add(info.toValueMap());
        }
        clientViewProxy.invokeControlMethod(key, "setGroupColNode", new Object[] {parameters });
    }

    /**
     * The parameter must be non-null; the call is skipped when it has no ranges, and the method
     * name and parameters are forwarded unchanged.
     */
    public void setConditionalFormatting(ConditionFormatParameter conditionFormatParameter) {
        if (conditionFormatParameter.getRanges() == null || conditionFormatParameter.getRanges().size() ==0) {
            return;
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("ranges", conditionFormatParameter.getRanges());
        param.put("si", conditionFormatParameter.getSi());
        param.put("methodName",conditionFormatParameter.getMethodName());
        param.put("parameters",conditionFormatParameter.getParameters());
        clientViewProxy.invokeControlMethod(key, "setConditionalFormatting", new Object[] {param});
    }
}
