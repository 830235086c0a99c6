/*
 * Holds a sheet as a list of rows, each a list of cells, where null marks an empty slot, and
 * grows, inserts, deletes and shifts rows, columns and rectangular ranges of it. The column count
 * is the width of the first row; addRow pads new rows to that width, and growing to reach a cell
 * address adds rows before columns. getECell creates cells lazily. The iterators stamp each
 * visited cell with its current row and column, because shifting moves cell objects without
 * updating them. getTableJSon writes the grid, span merges and a default style to a JSON
 * generator.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.hander.SpanMergeHandler;

/**
 * 所有Sheet的抽象类，提供：表行列操作
 */
public abstract class AbstractESheet implements ISheet {

    private static final long serialVersionUID = 1L;
    /**
     * Only the static getters return these values; no method here uses them as a limit on growth.
     */
    protected static final int DEFAULT_MAX_ROW = 1000;
    protected static final int DEFAULT_MAX_COL = 52;


    /**
     * The outer list holds rows and the inner lists hold cells. Rows may differ in width, since
     * setRow and the int constructor add empty rows, yet every width query except getCountOnRow
     * reads row 0.
     */
    private List<List<ECell>> table = new ArrayList<>(16);
    private String sheetName = "defaultSheetName";
    /**
     * This map is created on the first putUserObject call, so getUserObject(key) returns null
     * until then and getUserObject() may return null.
     */
    private Map<String, Object> userObject;
    /**
     * Only writeDefaultStyle reads this map, and it uses only the font and borderColor entries.
     */
    private Map<String, Object> defaultDataNodeStyle;
    private Map<String, Object> sheetDefaults;
    
    

    public AbstractESheet() {
        super();
    }

    /**
     * Each row starts as an empty list and cols is only an initial capacity, so getMaxColumnCount
     * stays 0 until columns are added. Example: (3, 5) gives 3 rows and 0 columns.
     */
    public AbstractESheet(int rows, int cols) {
        super();
        for (int i = 0; i < rows; i++) {
            table.add(new ArrayList(cols));
        }
    }
    
    /**
     * 通过指定Sheet名称创建Sheet实现
     * @param sheetName
     */
    public AbstractESheet(String sheetName) {
        super();
        this.sheetName = sheetName;
    }
    
   
    public void putUserObject(String key, Object val){
        if(userObject==null){
            userObject = new HashMap<>(1);
        }
        userObject.put(key, val);
    }

    public <T> T getUserObject(String key){
        if(userObject==null) return null;
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException where
        // the caller assigns the result, not here.
        return (T) userObject.get(key);
    }


	@Override
	public void setDefaultDataNodeStyle(Map<String, Object> defaultDataNodeStyle) {
		this.defaultDataNodeStyle = defaultDataNodeStyle;
		
	}

	@Override
	public Map<String, Object> getSheetDefaults() {
		return sheetDefaults;
	}

	@Override
	public void setSheetDefaults(Map<String, Object> sheetDefaults) {
		this.sheetDefaults = sheetDefaults;
	}

	/**
     * 增加一行，并按当前列数填充空单元格
     */
   @Override
   public void addRow() {
       // The width comes from row 0, so on an empty table the new row has no cells.
       table.add(extendSameColCountAtOneRow());
   }

    // important ! 表的非规则性
   private List<ECell> extendSameColCountAtOneRow() {
       // createECell(false) yields null here, so the new row holds empty slots, not cells.
       List<ECell> cols = new ArrayList<>(getMaxColumnCount());
       if (getMaxColumnCount() > 0) {
           for (int i = 0; i < getMaxColumnCount(); i++) {
               cols.add(createECell(false));
           }
       }
       return cols;
   }

   // create when add row(column) or set value.
    protected ECell createECell(boolean isCreated) {
      // false gives an empty slot and true gives a new cell; in this class only getECell asks for
      // true.
      return isCreated ? (new ECell()) : null;
    }


   @Override
   public void addRows(int rowCount) {
       for (int i = 0; i < rowCount; i++) {
           addRow();
       }
   }

    @Override
    public void addRange(int rowCount, int colCount) {
        addRows(rowCount);
        addColumns(colCount);
    }

    @Override
    public ECell getECell(int row, int col) {
        // The table is grown to cover (row, col) before the read. The cell is created on first
        // access, and its row and column are refreshed on every call because shifts move cells
        // without updating them.
        ensureCapacity(row, col);
        //get exist or new
        ECell eCell = table.get(row).get(col);
        if (eCell == null) {
            eCell = createECell(true);
            table.get(row).set(col, eCell);
        }
        eCell.setRowAndCol(row, col);
        return eCell;
    }

    @Override
    public void setECell(int row, int col, ECell ecell) {
        ensureCapacity(row, col);
        table.get(row).set(col, ecell);
    }

    private void ensureCapacity(int row, int col) {
        int maxrow = getMaxRowCount();
        int maxcol = getMaxColumnCount();
        // 行数不足，自动增加
        if (row > maxrow - 1) {
            autoGrowRows(row - maxrow + 1);
        }
        // 列数不足，自动增加
        if (col > maxcol - 1) {
            autoGrowCols(col - maxcol + 1);
        }
    }

    private void autoGrowRows(int rowCount) {
        addRows(rowCount);
    }

    private void autoGrowCols(int colCount) {
        addColumns(colCount);
    }

    /**
     * 向后添加，当前元素不置空，直接插入
     */
    @Override
    public void insertRow(int i) {
        // An index past the end first pads rows up to i, so the new row is appended. Example: with
        // 3 rows, insertRow(5) adds 2 rows and then one at index 5, giving 6 rows.
        if (i > getMaxRowCount()) {
            // outofbound
            autoGrowRows(i - getMaxRowCount());
        }
        table.add(i, extendSameColCountAtOneRow());
    }


    @Override
    public void insertRow(int i, boolean copybefore) {
        if (!copybefore) {
            insertRow(i);
        } else {
            if (i > getMaxRowCount()) {
                autoGrowRows(i - getMaxRowCount());
            }
            // Row 0, or a null previous row, gets a blank row, as insertRow(i) would give.
            if (((i - 1) < 0) || table.get(i - 1) == null) {
                table.add(i, extendSameColCountAtOneRow());
                return;
            }
            // 剔除值
            List<ECell> before = (List<ECell>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(table.get(i - 1)));
            for (ECell cell : before) {
                // A float cell loses its value and user objects and keeps only its isQuickAddNew
                // marker. A copied cell without a number user object also loses its value, so a
                // copy keeps its value only when it is not a float cell and has a number.
                if (cell != null && cell.isFloatCell()) {
                    Object isQuickAddNew = cell.getUserObject("isQuickAddNew");
                    cell.setValue(null);
                    cell.clearAllUserObject();
                    if (isQuickAddNew != null) {
                        cell.setUserObject("isQuickAddNew", isQuickAddNew);
                    }
                }
                if (cell != null && cell.getUserObject("number") == null) {
                    cell.setValue(null);
                }
            }
            table.add(i, before);
        }
    }

    /**
     * 向后插入range：先扩行，至selcRowindex，调用moveRowUp移动范围外的单元格
     * 
     * @param fromColIdx
     * @param toColIdx
     * @param selcRowindex
     * @param rowcount
     */
    @Override
    public void insertRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {

        // Full-width rows are inserted first, which shifts every column down. moveRowUp then pulls
        // the columns outside fromColIdx..toColIdx back up, so that band is the one meant to move
        // down.
        for (int r = 0; r < rowcount; r++) {
            insertRow(r + selcRowindex);
        }
        ensureCapacity(selcRowindex, toColIdx + rowcount);
        for (int r = rowcount - 1; r >= 0; r--) {
            moveRowUp(fromColIdx, toColIdx, selcRowindex + r, r);
        }
    }

    /**
     * 向前移动：先移动再清空最后range行
     * 
     * @param fromColIdx
     * @param toColIdx
     * @param selcRowindex
     * @param rowcount
     */
    @Override
    public void delRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
        moveRowUpInRangeField(fromColIdx, toColIdx, selcRowindex, rowcount);

    }

    // 在range范围内，向前移动range的行数
    private void moveRowUpInRangeField(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
        // Only columns fromColIdx..toColIdx move and the row count stays the same. Example: with 6
        // rows, deleting 2 at row 1 in columns 0..1 copies rows 3 to 5 into rows 1 to 3, then
        // nulls rows 4 and 5 in those columns.
        int maxRowCount = getMaxRowCount();

        for (int from = selcRowindex + rowcount; from < maxRowCount; from++) {
            List<ECell> source = table.get(from);
            List<ECell> targ = table.get(from - rowcount);
            for (int c = fromColIdx; c <= toColIdx; c++) {
                targ.set(c, source.get(c));
            }
        }
        for (int from = maxRowCount - rowcount; from < maxRowCount; from++) {
            List<ECell> targ = table.get(from);
            for (int c = fromColIdx; c <= toColIdx; c++) {
                targ.set(c, createECell(false));
            }
        }

    }

    @Override
    public void delRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        moveColLeftInRangeField(fromRowIdx, toRowIdx, selcColindex, colCount);

    }

   
    /**
     * This mirrors the row case. Within rows fromRowIdx..toRowIdx, cells right of the deleted
     * block move left by colCount and the last colCount slots become null. The width comes from
     * row 0, so each of those rows needs that many slots.
     */
    private void moveColLeftInRangeField(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        int maxColCount = getMaxColumnCount();
        for (int r = fromRowIdx; r <= toRowIdx; r++) {
            List<ECell> targ = table.get(r);
            for (int c = selcColindex + colCount; c < maxColCount; c++) {
                targ.set(c - colCount, targ.get(c));
            }
        }

        for (int from = maxColCount - colCount; from < maxColCount; from++) {
            for (int r = fromRowIdx; r <= toRowIdx; r++) {
                table.get(r).set(from, createECell(false));
            }
        }
    }

    // 先在所有行插入空列，再将范围外的行左移还原
    @Override
    public void insertRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        // Every row gets colCount new columns, then moveColLeft shifts the rows outside
        // fromRowIdx..toRowIdx back, so only the given rows move right.
        for (int c = 0; c < colCount; c++) {
            insertColumn(c + selcColindex);
        }
        ensureCapacity(toRowIdx, selcColindex + colCount);
        moveColLeft(fromRowIdx, toRowIdx, selcColindex, colCount);

    }

    private void moveColLeft(int excludeFromRowIdx, int excludeToRowIdx, int selcColindex, int colCount) {
        List<ECell> currRow = null;
        int size = getMaxRowCount();
        for (int r = 0; r < size; r++) {
            if (r >= excludeFromRowIdx && r <= excludeToRowIdx) {
                continue;
            }
            currRow = getRowInner(r);
            doMoveColLeft(currRow, selcColindex, colCount);
        }
    }

    private void doMoveColLeft(List<ECell> currRow, int selcColindex, int colCount) {
        // The row is changed through an array copy and the same list is refilled, so references to
        // the row held elsewhere see the change. Example: width 6, selcColindex 1, colCount 2
        // moves slots 3 to 5 into 1 to 3 and nulls slots 4 and 5.
        ECell[] dataElements = currRow.toArray(new ECell[0]);
        int size = dataElements.length;
        System.arraycopy(dataElements, selcColindex + colCount, dataElements, selcColindex, getMaxColumnCount() - (selcColindex + colCount));
        for (int c = 0; c < colCount; c++) {
            size--;
            dataElements[size] = createECell(false);
        }
        currRow.clear();
        currRow.addAll(Arrays.asList(dataElements));
    }

    /**
     * For each row from startIndex, the next row's cells outside the excluded column band are
     * moved in by reference, stopping offset rows before the last row. The last row reached then
     * gets null outside the band. Example: 6 rows, startIndex 2, offset 0, band 1..2: rows 2 to 4
     * take columns 0 and 3 onward from rows 3 to 5, and row 5 gets null there.
     */
    private void moveRowUp(int excludeFromColIdx, int excludeToColIdx, int startIndex, int offset) {
        List<ECell> nextRow = null;
        int columSize = getMaxColumnCount();
        int size = table.size();
        for (int idx = startIndex; idx < size; idx++) {
            if (idx == size - 1 - offset) {
                // 退出.
                break;
            }
            ensureCapacity(idx + 1, getMaxColumnCount() - 1);
            List<ECell> currRow = table.get(idx);
            nextRow = table.get(idx + 1);
            // The two calls skip the band; doReplace does nothing when the band touches column 0
            // or the last column.
            doReplace(currRow, nextRow, 0, excludeFromColIdx - 1);
            doReplace(currRow, nextRow, excludeToColIdx + 1, columSize - 1);
        }
        // set null为最后一行offset
        if (nextRow == null) {
            return;
        }
        int size1 = nextRow.size();
        for (int i = 0; i < size1; i++) {
            if (i >= excludeFromColIdx && i <= excludeToColIdx) {
                continue;
            }
            nextRow.set(i, createECell(false));
        }
    }

    // replace start to end(include)
    private void doReplace(List<ECell> targ, List<ECell> src, int start, int end) {
        // Callers pass start greater than end to mean an empty span.
        if (start > end) {
            return;
        }
        for (int i = start; i <= end; i++) {
            targ.set(i, src.get(i));
        }
    }

    private List<ECell> getRowInner(int i) {
        return table.get(i);
    }

    @Override
    public void delRow(int i) {
        // Only the upper bound is checked, so an index at or past the row count is ignored.
        if (!ensureMaxRow(i)) {
            return;
        }
        table.remove(i);
    }

    @Override
    public void delColumn(int i) {
        if (!ensureMaxCol(i)) {
            return;
        }
        // The slot is removed from every row, so each row must be wider than i.
        for (List<ECell> column : table) {
            column.remove(i);
        }
    }

    private boolean ensureMaxRow(int rowIndex) {
        return rowIndex < getMaxRowCount();
    }

    private boolean ensureMaxCol(int colIndex) {
        return colIndex < getMaxColumnCount();
    }

    /**
     * 返回所有不为null的cell
     * 
     * @return
     */
    @Deprecated
    public Iterator<ECell> iteratorECells() {
        // All non-null cells are collected first, with their row and column stamped, so later
        // changes to the table don't change which cells this iterator yields.
        List<ECell> ECells = new ArrayList<>();
        int rowIdx = 0;
        int colIdx = 0;
        for (List<ECell> row : table) {
            colIdx = 0;
            for (ECell cell : row) {
                if (cell != null) {
                    cell.setRowAndCol(rowIdx, colIdx);
                    ECells.add(cell);
                }
                colIdx++;
            }
            rowIdx++;
        }
        return ECells.iterator();
    }

    /**
     * 遍历所有不为null的cell，并设置其(row,col)
     * @param consumer
     */
    @Override
    public void iteratorECells(Consumer<ECell> consumer) {
        int rowIdx = 0;
        int colIdx = 0;
        for (List<ECell> row : table) {
            colIdx = 0;
            for (ECell cell : row) {
                if (cell != null) {
                    cell.setRowAndCol(rowIdx, colIdx);
                    // The column index counts null slots too, so it equals the cell's position in
                    // the row.
                    consumer.accept(cell);
                }
                colIdx++;
            }
            rowIdx++;
        }
    }

    @Override
    public void iteratorECellsByPredicateBreak(Predicate<ECell> predicate) {
        int rowIdx = 0;
        int colIdx = 0;
        for (List<ECell> row : table) {
            colIdx = 0;
            for (ECell cell : row) {
                if (cell != null) {
                    cell.setRowAndCol(rowIdx, colIdx);
                    // The whole walk stops at the first cell for which the predicate returns true.
                    if (predicate.test(cell)) {
                        return;
                    }
                }
                colIdx++;
            }
            rowIdx++;
        }
    }

    @Override
    public void iteratorRowRangeECells(int fromRow, int endRow, Consumer<ECell> consumer) {
        // Only endRow is clamped. Each row is walked at its own width, so irregular rows are fully
        // visited.
        endRow = Math.min(endRow, getMaxRowCount() - 1);
        int colIdx = 0;
        for (int r = fromRow; r <= endRow; r++) {
            colIdx = 0;
            for (ECell cell : table.get(r)) {
                if (cell != null) {
                    cell.setRowAndCol(r, colIdx);
                    consumer.accept(cell);
                }
                colIdx++;
            }

        }
    }

    @Override
    public void iteratorColRangeECells(int fromCol, int endCol, Consumer<ECell> consumer) {
        // endCol is clamped to row 0's width, and every row is read at those positions, so a
        // shorter row would throw.
        endCol = Math.min(endCol, getMaxColumnCount() - 1);
        int rowIdx = 0;
        for (List<ECell> row : table) {
            for (int c = fromCol; c <= endCol; c++) {
                ECell cell = row.get(c);
                if (cell != null) {
                    cell.setRowAndCol(rowIdx, c);
                    consumer.accept(cell);
                }
            }
            rowIdx++;
        }
    }

    @Override
    public void iteratorRangeECells(int fromRow, int endRow, int fromCol, int endCol, Consumer<ECell> consumer) {
        this.iteratorRangeECells(fromRow, endRow, fromCol, endCol, false, consumer);
    }

    @Override
    public void iteratorRangeECells(int fromRow, int endRow, int fromCol, int endCol, boolean isCreateNew, Consumer<ECell> consumer) {
        // Clamping happens before any getECell call, so isCreateNew fills null slots inside the
        // table but never grows it.
        endRow = Math.min(endRow, getMaxRowCount() - 1);
        endCol = Math.min(endCol, getMaxColumnCount() - 1);
        for (int r = fromRow; r <= endRow; r++) {
            for (int c = fromCol; c <= endCol; c++) {
                if (isCreateNew) {

                    // getECell creates and stores a cell for a null slot, so the consumer sees
                    // every position of the clamped rectangle.
                    ECell cell = getECell(r, c);
                    consumer.accept(cell);
                } else {
                    ECell cell = table.get(r).get(c);
                    if (cell != null) {
                        cell.setRowAndCol(r, c);
                        consumer.accept(cell);
                    }
                }
            }
        }
    }


    @Override
    public List<ECell> getRow(int rowIndex) {
        // The result holds only non-null cells, so its indexes don't match column positions; each
        // cell's stamped row and column give its place.
        List<ECell> ECells = new ArrayList<>();
        this.iteratorRowRangeECells(rowIndex, rowIndex, ECell -> {
            ECells.add(ECell);
        });
        return ECells;
    }

    @Override
    public List<ECell> getCol(int colIndex) {
        List<ECell> ECells = new ArrayList<>();
        this.iteratorColRangeECells(colIndex, colIndex, ECell -> {
            ECells.add(ECell);
        });
        return ECells;

    }

    private void shrinkRow() {
        // keep at least one row.
        for (int i = table.size() - 1; i >= 1; i--) {
            // Trailing rows are removed while all their slots are null; a row of width 0 counts as
            // empty, and row 0 is never removed.
            boolean isAllNull = table.get(i).stream().allMatch(ECell -> ECell == null);
            if (!isAllNull) {
                break;
            }
            table.remove(i);
        }
    }

    @Override
    public void insertColumn(int i) {
        // Columns are first padded until the width equals i, then a null slot is inserted at i in
        // every row.
        if (i > getMaxColumnCount()) {
            // outofbound
            autoGrowCols(i - getMaxColumnCount());
        }
        for (List<ECell> column : table) {
            column.add(i, createECell(false));
        }
    }

    @Override
    public void insertColumn(int i, boolean copybefore) {
        if (!copybefore) {
            insertColumn(i);
        } else {
            if (i > getMaxColumnCount()) {
                autoGrowCols(i - getMaxColumnCount());
            }
            for (List<ECell> column : table) {
                // Each row decides on its own: a row whose cell at i - 1 is null, and every row
                // when i is 0, gets a null slot.
                if (((i - 1) < 0) || column.get(i - 1) == null) {
                    column.add(i, createECell(false));
                } else {
                    // This is a deep copy through a serialization round trip. Unlike the row copy,
                    // only float cells are cleared, losing their value and all user objects, and
                    // non-float copies keep their value.
                    ECell before = (ECell) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(column.get(i - 1)));
                    if (before != null && before.isFloatCell()) {
                        before.setValue(null);
                        before.getUserObject().clearAllUserObject();
                    }
                    column.add(i, before);
                }
            }
        }
    }

    @Override
    public void addColumn() {
        for (List<ECell> column : table) {
            column.add(createECell(false));
        }
    }

    @Override
    public void addColumns(int colCount) {
        // On an empty table there are no rows, so nothing is added and the width stays 0.
        for (List<ECell> row : table) {
            for (int i = 0; i < colCount; i++) {
                row.add(createECell(false));
            }
        }

    }

    /**
     * 清空所有单元格
     */
    @Override
    public void clear() {
        // Only the rows are removed; the sheet name, user objects and style maps are kept.
        table.clear();
    }

    @Override
    public int getMaxRowCount() {
        return table.size() > 0 ? table.size() : 0;
    }

    // 不一定规则的表格
    @Override
    public int getCountOnRow(int row) {
        return table.get(row).size();
    }

    @Override
    public int getMaxColumnCount() {
        // This is the width of row 0 only. Rows added by setRow or the int constructor can be
        // narrower; getCountOnRow gives a row's real width.
        return table.size() > 0 ? table.get(0).size() : 0;
    }

    /*
     * get & set
     */
    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public static int getDefaultMaxRow() {
        return DEFAULT_MAX_ROW;
    }

    public static int getDefaultMaxCol() {
        return DEFAULT_MAX_COL;
    }


    @Override
    public List<List<ECell>> getTable() {
        // The live list is returned, so changes by callers act on the sheet directly.
        return table;
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void getTableJSon(JsonGenerator jsonGenerator) throws IOException {
        // The generator must already be inside an object, because this writes a data field and,
        // when spans were found, the span output after it at the same level.
        SpanMergeHandler spanHandler = new SpanMergeHandler();
        jsonGenerator.writeObjectFieldStart("data");
        jsonGenerator.writeObjectFieldStart("dataTable");
        int r = -1;
        int c = -1;
        for (List<ECell> row : table) {
            r++;
            // Row and column keys are their indexes as strings. A row of only null slots still
            // writes an empty object, while null cells are skipped.
            jsonGenerator.writeObjectFieldStart(String.valueOf(r));

            c = -1;
            for (ECell cell : row) {
                c++;
                if (cell == null) {
                    continue;
                } else {
                    jsonGenerator.writeObjectFieldStart(String.valueOf(c));
                    cell.toJSon(jsonGenerator);
                    
                    // Each written cell and its position go to the span handler, whose output is
                    // written only when it is not empty.
                    spanHandler.findAndMergeSpan(cell, r, c);

                    jsonGenerator.writeEndObject();
                }

            }
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndObject();
        // The default style is written inside data, after dataTable closes.
        writeDefaultStyle(jsonGenerator);
        jsonGenerator.writeEndObject();
        
        if (!spanHandler.isEmpty()) {
            spanHandler.toJSon(jsonGenerator);
        }
        
    }

    private void writeDefaultStyle(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart("defaultDataNode");
        jsonGenerator.writeObjectFieldStart("style");
        // Each entry falls back to a fixed default when the style map or that entry is missing.
        if (defaultDataNodeStyle != null && defaultDataNodeStyle.get("font") != null) {
            jsonGenerator.writeStringField("font", String.valueOf(defaultDataNodeStyle.get("font")));
        } else {
            jsonGenerator.writeStringField("font", "13.3333px \"Microsoft YaHei\"");
        }
        String borderColor = "#4c4c4c";
        if (defaultDataNodeStyle != null && defaultDataNodeStyle.get("borderColor") != null) {
            borderColor = String.valueOf(defaultDataNodeStyle.get("borderColor"));
        }
        // All four borders share the one color and use style 1.
        jsonGenerator.writeObjectFieldStart("borderLeft");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 1);
        jsonGenerator.writeEndObject();
        jsonGenerator.writeObjectFieldStart("borderTop");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 1);
        jsonGenerator.writeEndObject();
        jsonGenerator.writeObjectFieldStart("borderRight");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 1);
        jsonGenerator.writeEndObject();
        jsonGenerator.writeObjectFieldStart("borderBottom");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 1);
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    @Override
    public void setECellToNULL(int row, int col) {
        // Out-of-range positions are ignored; only the upper bounds are checked.
        if (row < getMaxRowCount() && col < getMaxColumnCount()) {
			table.get(row).set(col, null);
        }
    }

	@Override
	public void setRow(int row, List<ECell> rowlist) {
		// Rows are padded with empty lists up to row, then row is replaced. Example: with 2 rows,
		// setRow(4, list) adds 3 empty rows and then replaces row 4, giving 5 rows; the padded
		// rows have width 0.
		if (getMaxRowCount() <= row) {
			for (int i = getMaxRowCount(); i <= row; i++) {
				getTable().add(new ArrayList<ECell>());
			}
		}
		// The list is stored as given, and setting row 0 changes getMaxColumnCount to that list's
		// size.
		getTable().set(row, rowlist);
	}


}
