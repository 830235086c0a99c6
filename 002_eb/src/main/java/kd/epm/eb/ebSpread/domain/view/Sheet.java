/*
 * A spreadsheet grid kept as a list of rows, each a list of Cell slots where null marks an empty
 * position. Cells are created lazily by getCell, which grows the grid as needed; other methods
 * shift, trim, walk and serialize the grid. Row and column moves shift Cell references without
 * updating their stored coordinates, so every visit path stamps the current row and column onto
 * each cell before handing it out. The width is read from row 0, so all rows are expected to keep
 * the same length, and the insert, delete and grow methods pad every row together to keep it that
 * way.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PrintLogger;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.util.SpanMergeHandler;

public class Sheet implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_MAX_ROW = 2000;
	private static final int DEFAULT_MAX_COL = 52;
	/**
	 * Outer list is rows and inner lists are columns; a null entry is an empty cell, not a missing
	 * one.
	 */
	private List<List<Cell>> table = new ArrayList<>();

	private String sheetName;

	/**
	 * Created on first put, so an untouched sheet carries no map.
	 */
	private Map<String, Object> userObject;

	public Sheet() {
	}

	public Sheet(String sheetName) {
		this.sheetName = sheetName;
	}

	public void putUserObject(String key, Object val) {
		if (userObject == null) {
			userObject = new HashMap<>();
		}
		userObject.put(key, val);
	}

	/**
	 * Returns null without creating the map; the unchecked cast means a wrong T only fails at the
	 * caller's assignment with a ClassCastException.
	 */
	public <T> T getUserObject(String key) {
		if (userObject == null) {
			return null;
		}
		return (T) userObject.get(key);
	}

	public void addRow() {
		table.add(extendSameColCountAtOneRow());
	}

	/**
	 * Builds a row of nulls as wide as row 0, so on an empty table the new row has zero columns
	 * until addColumns widens it.
	 */
	private List<Cell> extendSameColCountAtOneRow() {
		List<Cell> cols = new ArrayList<>(getMaxColumnCount());
		if (getMaxColumnCount() > 0) {
			for (int i = 0; i < getMaxColumnCount(); i++) {
				cols.add(createCell(false));
			}
		}
		return cols;
	}

	/**
	 * Passing false yields null, which is how every grow and clear step writes an empty slot.
	 */
	private Cell createCell(boolean isCreated) {
		return isCreated ? new Cell() : null;
	}

	/**
	 * <p>
	 * 追加指定数量的行
	 * </p>
	 * 
	 * @param rowCount
	 */
	public void addRows(int rowCount) {
		for (int i = 0; i < rowCount; i++) {
			addRow();
		}
	}

	/**
	 * <p>
	 * 构造sheet大小参数化，减少运行过程中的动态调整开销
	 * </p>
	 * @param rowCount
	 * @param colCount
	 */
	public void addRange(int rowCount, int colCount) {
		// Rows must come first: addColumns only widens existing rows, so on an empty sheet calling
		// it before addRows would add nothing.
		addRows(rowCount);
		addColumns(colCount);
	}

	/**
	 * Grows the grid to cover the index, replaces a null slot with a new Cell, and refreshes its
	 * coordinates. Example: on an empty sheet getCell(2, 3) adds 3 zero-width rows, then 4 columns
	 * to each, leaving a 3x4 grid.
	 */
	public Cell getCell(int row, int col) {
		ensureCapacity(row, col);

		// [r, c]
		Cell cell = table.get(row).get(col);
		if (cell == null) {
			cell = createCell(true);
			table.get(row).set(col, cell);
		}
		cell.setRowAndCol(row, col);// set row,col
		return cell;
	}

	/**
	 * <p>
	 * 确保索引间溢出，动态扩展
	 * </p>
	 * 
	 * @param row
	 * @param col
	 */
	private void ensureCapacity(int row, int col) {
		// The +1 turns an index into a count: with 5 rows, asking for row 7 adds 7 - 5 + 1 = 3
		// rows.
		int maxrow = getMaxRowCount();
		int maxcol = getMaxColumnCount();

		if (row > maxrow - 1) {
			// add row...
			autoGrowRows(row - maxrow + 1);
		}
		if (col > maxcol - 1) {
			// add col[r,c]...
			autoGrowCols(col - maxcol + 1);
		}
	}

	/**
	 * <p>
	 * 自动插入行对应的列
	 * </p>
	 * 
	 * @param rowCount
	 */
	private void autoGrowRows(int rowCount) {
		addRows(rowCount);
	}

	/**
	 * <p>
	 * 自动插入列对应的行
	 * </p>
	 * 
	 * @param colCount
	 */
	private void autoGrowCols(int colCount) {
		addColumns(colCount);
	}

	/**
	 * Only inserts before an existing row; an index at or past the row count is ignored, so this
	 * never appends.
	 */
	public void insertRow(int i) {
		if (!ensureMaxRow(i)) {
			return;
		}
		// 防止数组下标越界
		i = Math.min(i, table.size() - 1);

		table.add(i, extendSameColCountAtOneRow());
	}

	/**
	 * <p>
	 * 插入行
	 * </p>
	 * 
	 * @param fromColIdx    选择的开始列索引
	 * @param toColIdx      选择的结束列索引
	 * @param selcRowindex  选择的更新行索引
	 * @param rowcount      待增加的行数
	 */
	public void insertRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
		// 1:扩展容量
		for (int r = 0; r < rowcount; r++) {
			// Whole null rows are inserted first, pushing every column down; the loop below then
			// pulls back the cells outside the selected column band.
			insertRow(r + selcRowindex);
		}

		// 扩展部分
		ensureCapacity(selcRowindex, toColIdx + rowcount);
		// 2:根据插入逻辑,更新对应部分数据
		for (int r = rowcount - 1; r >= 0; r--) {
			// 选中列范围以外的部分向上移动，插入多行时逐行处理
			moveRowUp(fromColIdx, toColIdx, selcRowindex + r, r);
		}
		// LOG
		PrintLogger.outputLogFile(this);
	}

	public void delRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
		// Shifts only the cells in columns fromColIdx..toColIdx up by rowcount and blanks the
		// bottom rowcount rows of that band; the row count itself is unchanged.
		moveRowUpInRangeField(fromColIdx, toColIdx, selcRowindex, rowcount);
	}

	private void moveRowUpInRangeField(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
		int maxRowCount = getMaxRowCount();
		// The source runs rowcount rows ahead of the target. Example with 10 rows, selcRowindex 2,
		// rowcount 1: rows 2..8 take the band cells of rows 3..9.
		for (int from = selcRowindex + rowcount, to = selcRowindex; from < maxRowCount; from++) {
			List<Cell> source = table.get(from);
			List<Cell> targ = table.get(to++);

			for (int c = fromColIdx; c <= toColIdx; c++) {
				targ.set(c, source.get(c));
			}

		}
		// 设置末尾对应区域填充为空
		for (int from = maxRowCount - rowcount; from < maxRowCount; from++) {
			List<Cell> targ = table.get(from);

			for (int c = fromColIdx; c <= toColIdx; c++) {
				targ.set(c, createCell(false));
			}
		}

	}

	/**
	 * <p>
	 * 列删除操作
	 * </p>
	 * 
	 * @param fromRowIdx 选中行开始索引
	 * @param toRowIdx 选中行结束索引
	 * @param selcColindex 对应列索引
	 * @param colCount 操作的列数
	 */
	public void delRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {

		moveColLeftInRangeField(fromRowIdx, toRowIdx, selcColindex, colCount);

	}

	/**
	 * Column counterpart of moveRowUpInRangeField: within rows fromRowIdx..toRowIdx cells move
	 * left by colCount and the rightmost colCount slots become null; width is unchanged.
	 */
	private void moveColLeftInRangeField(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
		int maxColCount = getMaxColumnCount();
		for (int r = fromRowIdx; r <= toRowIdx; r++) {
			List<Cell> targ = table.get(r);
			for (int c = selcColindex + colCount; c < maxColCount; c++) {
				targ.set(c - colCount, targ.get(c));
			}
		}
		for (int from = maxColCount - colCount; from < maxColCount; from++) {
			for (int r = fromRowIdx; r <= toRowIdx; r++) {
				table.get(r).set(from, createCell(false));
			}
		}
	}

	/**
	 * <p>
	 * 插入列
	 * </p>
	 * 
	 * @param fromRowIdx 选中行开始索引
	 * @param toRowIdx 选中行结束索引
	 * @param selcColindex
	 * @param colCount
	 */
	public void insertRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
		// 1:扩容
		for (int c = 0; c < colCount; c++) {
			// insertColumn ignores indexes at or past the current width, so inserting at the right
			// edge adds nothing here.
			insertColumn(c + selcColindex);
		}

		// 扩展部分
		ensureCapacity(toRowIdx, selcColindex + colCount);

		// The full-height column insert is undone on rows outside fromRowIdx..toRowIdx, so only
		// the selected row band ends up shifted right.
		moveColLeft(fromRowIdx, toRowIdx, selcColindex, colCount);
		// LOG
		PrintLogger.outputLogFile(this);
	}

	/**
	 * 根据区域范围指定列部分部分列移动
	 *
	 * @param excludeFromRowIdx 排除的起始行索引位置
	 * @param excludeToRowIdx   排除的结束行索引位置
	 * @param selcColindex      选择的列索引
	 * @param colCount          操作列的列数
	 */
	private void moveColLeft(int excludeFromRowIdx, int excludeToRowIdx, int selcColindex, int colCount) {
		List<Cell> currRow = null;
		int size = getMaxRowCount();
		// Rows inside the selected band are skipped so they keep their inserted blank columns.
		for (int r = 0; r < size; r++) {
			// 排除部分
			if (r < excludeFromRowIdx || r > excludeToRowIdx) {
				currRow = getRowInner(r);
				doMoveColLeft(currRow, selcColindex, colCount);
			}
		}
	}

	/**
	 * 列整体左移
	 *
	 * @param currRow      当前操作列
	 * @param selcColindex 选择的列索引
	 * @param colCount     操作列的列数
	 */
	private void doMoveColLeft(List<Cell> currRow, int selcColindex, int colCount) {
		// Works on an array copy, then rewrites the row; the copy length uses row 0's width, which
		// relies on all rows being equal length.
		Cell[] dataElements = currRow.toArray(new Cell[0]);
		int size = dataElements.length;
		System.arraycopy(dataElements, selcColindex + colCount, dataElements, selcColindex,
				getMaxColumnCount() - (selcColindex + colCount));
		// Blanks the colCount rightmost slots so the references moved left are not left in two
		// places.
		for (int c = 0; c < colCount; c++) {
			// 最右边设置为空
			dataElements[--size] = createCell(false);
		}
		currRow.clear();
		currRow.addAll(Arrays.asList(dataElements));
	}

	/**
	 * Standalone demo: fills a 10x8 grid with position labels, logs it, then runs one partial row
	 * insert and one partial column insert.
	 */
	public static void main(String[] args) {
		Sheet sheet = new Sheet("test");
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 8; c++) {
				sheet.getCell(r, c).setValue(ExcelUtils.xy2Pos(c, r));
			}
		}
		PrintLogger.outputLogFile(sheet);
		// 插入行部分
		sheet.insertRangeRows(1, 5, 1, 1);

		// 插入列
		sheet.insertRangeCols(2, 5, 1, 1);
	}

	/**
	 * 行部分向上移动
	 *
	 * @param excludeFromColIdx 移动排除的起始列索引
	 * @param excludeToColIdx   移动排除的结束列索引
	 * @param startIndex        更新的起始行索引
	 * @param offset            需要移动的行数
	 */
	private void moveRowUp(int excludeFromColIdx, int excludeToColIdx, int startIndex, int offset) {
		List<Cell> nextRow = null;
		// 由于存在额外列大小 暂时不限制列数 如 要单独插入固定列当作普通单元格处理
		int columSize = getMaxColumnCount();
		// getMaxColumnCount() 限制了更新的列数
		int size = table.size();
		for (int idx = startIndex; idx < size; idx++) {
			// Stops offset rows before the end, leaving the last rows untouched for later passes
			// with smaller offsets.
			if (idx == size - 1 - offset) {
				break;
			}
			ensureCapacity(idx + 1, getMaxColumnCount() - 1);

			List<Cell> currRow = table.get(idx);

			nextRow = table.get(idx + 1);
			// Copies the columns left of the excluded band, then the columns right of it, from the
			// row below, so the band itself stays shifted.
			doReplace(currRow, nextRow, 0, excludeFromColIdx - 1);

			doReplace(currRow, nextRow, excludeToColIdx + 1, columSize - 1);
		}
		// null check
		if (nextRow == null) {
			return;
		}
		// The last row copied from still holds the moved outside-band references, so those slots
		// are blanked while its band keeps its cells.
		int i = 0, size1 = nextRow.size();
		for (; i < size1; i++) {
			if (i >= excludeFromColIdx && i <= excludeToColIdx) {
				continue;
			}
			nextRow.set(i, createCell(false));
		}
	}

	/**
	 * An empty range (start > end), such as a band that starts at column 0, copies nothing.
	 */
	private void doReplace(List<Cell> targ, List<Cell> src, int start, int end) {
		int i;
		if (start > end) {
			return;
		}
		for (i = start; i <= end; i++) {
			targ.set(i, src.get(i));
		}
	}

	private List<Cell> getRowInner(int i) {
		return table.get(i);
	}

	/**
	 * Indexes at or past the row count are ignored silently.
	 */
	public void delRow(int i) {
		if (!ensureMaxRow(i)) {
			return;
		}

		table.remove(i);
	}

	/**
	 * Removes the slot from every row, keeping all row widths equal.
	 */
	public void delColumn(int i) {
		if (!ensureMaxCol(i)) {
			return;
		}

		for (List<Cell> column : table) {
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
	 * Collects every non-null cell into a new list first, so cells added or moved during iteration
	 * do not affect the returned iterator.
	 */
	@Deprecated
	/**
	 * <p>
	 * 会创建单元格副本进行遍历，建议使用 iteratorCells(Consumer)
	 * </p>
	 * @deprecated
	 */
	public Iterator<Cell> iteratorCells() {
		List<Cell> cells = new ArrayList<Cell>();
		int rowIdx = 0;
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					cell.setRowAndCol(rowIdx, colIdx);
					cells.add(cell);
				}
				colIdx++;
			}
			rowIdx++;
		}

		return cells.iterator();
	}

	/**
	 * <p>
	 * 遍历所有单元格
	 * </p>
	 * @param consumer
	 */
	public void iteratorCells(Consumer<Cell> consumer) {
		int rowIdx = 0;
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					cell.setRowAndCol(rowIdx, colIdx);
					consumer.accept(cell);
				}
				colIdx++;
			}
			rowIdx++;
		}
	}

	/**
	 * <p>
	 * “Predicate”有条件感应
	 * </p>
	 *
	 * @param predicate 断言
	 */
	public void iteratorCellsByPredicateBreak(Predicate<Cell> predicate) {
		int rowIdx = 0;
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					cell.setRowAndCol(rowIdx, colIdx);
					if (predicate.test(cell)) {
						return;
					}
				}
				colIdx++;
			}
			rowIdx++;
		}
	}

	/**
	 * <p>
	 * 遍历指定范围的所有单元格
	 * </p>
	 * @param fromRow
	 * @param endRow
	 * @param fromCol
	 * @param endCol
	 * @param predicate
	 */
	public void iteratorRangeByPredicateBreak(int fromRow, int endRow, int fromCol, int endCol,
			Predicate<Cell> predicate) {
		// Only the end indexes are clamped to the grid; the start indexes are used as given.
		endRow = Math.min(endRow, getMaxRowCount() - 1);
		endCol = Math.min(endCol, getMaxColumnCount() - 1);
		for (int r = fromRow; r <= endRow; r++) {
			for (int c = fromCol; c <= endCol; c++) {
				Cell cell = table.get(r).get(c);// 不会创建单元格对象
				if (cell != null) {
					//补充行列坐标--
					cell.setRowAndCol(r, c);
					if (predicate.test(cell)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * 按行范围遍历
	 * </p>
	 * @param fromRow
	 * @param endRow
	 * @param consumer
	 */
	public void iteratorRowRangeCells(int fromRow, int endRow, Consumer<Cell> consumer) {
		iteratorRowRangeCells(fromRow, endRow, false, consumer);
	}

	/**
	 * <p>
	 * 按行范围遍历
	 * </p>
	 * @param fromRow
	 * @param endRow
	 * @param isCreateNew 是否创建空的cell
	 * @param consumer
	 */
	public void iteratorRowRangeCells(int fromRow, int endRow, boolean isCreateNew, Consumer<Cell> consumer) {
		// When isCreateNew is set, null slots become new Cells through getCell; this replaces the
		// slot in place without changing the row's size, so the loop over the same row keeps
		// going.
		endRow = Math.min(endRow, getMaxRowCount() - 1);
		int colIdx = 0;
		for (int r = fromRow; r <= endRow; r++) {
			colIdx = 0;
			for (Cell cell : table.get(r)) {
				if (cell != null) {
					cell.setRowAndCol(r, colIdx);
					consumer.accept(cell);
				} else if (isCreateNew) {
					cell = getCell(r, colIdx);
					consumer.accept(cell);
				}
				colIdx++;
			}
		}
	}

	/**
	 * <p>
	 * 按列范围遍历
	 * </p>
	 * @param fromCol
	 * @param endCol
	 * @param consumer
	 */
	public void iteratorColRangeCells(int fromCol, int endCol, Consumer<Cell> consumer) {
		iteratorColRangeCells(fromCol, endCol, false, consumer);
	}

	/**
	 * <p>
	 * 按列范围遍历
	 * </p>
	 * @param fromCol
	 * @param endCol
	 * @param isCreateNew 是否创建新的cell
	 * @param consumer
	 */
	public void iteratorColRangeCells(int fromCol, int endCol, boolean isCreateNew, Consumer<Cell> consumer) {
		// Goes row by row and reads only the column range in each, so cells come out row-major
		// rather than column by column.
		endCol = Math.min(endCol, getMaxColumnCount() - 1);
		int rowIdx = 0;

		for (List<Cell> row : table) {
			// 按行遍历，更快
			for (int c = fromCol; c <= endCol; c++) {
				Cell cell = row.get(c);
				if (cell != null) {
					cell.setRowAndCol(rowIdx, c);
					consumer.accept(cell);
				} else if (isCreateNew) {
					cell = getCell(rowIdx, c);
					consumer.accept(cell);
				}
			}
			rowIdx++;
		}
	}

	/**
	 * <p>
	 * 按区域范围遍历
	 * </p>
	 * @param fromRow
	 * @param endRow
	 * @param fromCol
	 * @param endCol
	 * @param consumer
	 */
	public void iteratorRangeCells(int fromRow, int endRow, int fromCol, int endCol, Consumer<Cell> consumer) {
		iteratorRangeCells(fromRow, endRow, fromCol, endCol, false, consumer);
	}

	/**
	 * <p>
	 * 按区域范围遍历
	 * </p>
	 * @param fromRow
	 * @param endRow
	 * @param fromCol
	 * @param endCol
	 * @param isCreateNew 是否创建新的cell
	 * @param consumer
	 */
	public void iteratorRangeCells(int fromRow, int endRow, int fromCol, int endCol, boolean isCreateNew,
			Consumer<Cell> consumer) {
		endRow = Math.min(endRow, getMaxRowCount() - 1);
		endCol = Math.min(endCol, getMaxColumnCount() - 1);
		for (int r = fromRow; r <= endRow; r++) {
			for (int c = fromCol; c <= endCol; c++) {
				if (isCreateNew) {
					Cell cell = getCell(r, c); // 注：带创建逻辑
					consumer.accept(cell);
				} else {
					Cell cell = table.get(r).get(c);// 不会创建单元格对象
					if (cell != null) {
						//补充行列坐标--
						cell.setRowAndCol(r, c);
						consumer.accept(cell);
					}
				}
			}
		}
	}

	/**
	 * 按指定行索引填充数据，如果空行，则创建空集合
	 * 
	 * @param rowIndex
	 * @return
	 */
	public List<Cell> getRow(int rowIndex) {
		return getRow(rowIndex, false);
	}

	/**
	 * 按指定行索引填充数据，如果空行，则创建空集合
	 * 
	 * @param rowIndex
	 * @param isCreateNew
	 *            是否创建新的对象
	 * @return
	 */
	public List<Cell> getRow(int rowIndex, boolean isCreateNew) {
		// Collects through the row walker, so with isCreateNew false the list has only the
		// non-null cells and its positions do not match column indexes.
		List<Cell> cells = new ArrayList<Cell>();
		iteratorRowRangeCells(rowIndex, rowIndex, isCreateNew, cell -> cells.add(cell));
		return cells;
	}

	public List<Cell> getCol(int colIndex) {
		return getCol(colIndex, false);
	}

	public List<Cell> getCol(int colIndex, boolean isCreateNew) {
		List<Cell> cells = new ArrayList<Cell>();
		iteratorColRangeCells(colIndex, colIndex, isCreateNew, cell -> cells.add(cell));
		return cells;
	}

	/**
	 * 收缩报表(保证在允许的范围内大小)
	 *
	 * @param isTemplate
	 *            是否是模板
	 */
	public void shrinkSheetModel(boolean isTemplate) {
		// 默认非模板需要清空
		shrinkContent(isTemplate);

		// 收缩行
		shrinkRow();

		// 收缩列
		shrinkCol();

	}

	/**
	 * <p>
	 * 目前表格长度增加逻辑：列长度会和行长度保持一致
	 * 收缩列
	 * 1、所有行的size一样
	 * 2、如果cell为空，则把记录下中断索引记录，往后的cell全部为空，则删除记录
	 * </p>
	 */
	private void shrinkCol() {
		// Scans from the rightmost column inward and stops at the first column with any non-null
		// cell, so only trailing empty columns go; column 0 is never removed. Example: width 6
		// with columns 4 and 5 empty in every row trims each row to 4.
		if (table.isEmpty()) {
			return;
		}
		int maxColCount = getMaxColumnCount();
		int delFromIndex = -1;
		// 中断时的索引（然后进行删除中断后续即可）
		Recorder<Integer> r = new Recorder(-1);
		boolean canRemoveCol = false;
		for (int c = maxColCount - 1; c >= 1; c--) {
			r.setRecord(c);
			canRemoveCol = table.parallelStream().allMatch(row -> row.get(r.getRecord()) == null);
			// 该列在所有行中都为空才可删除
			if (canRemoveCol) {
				delFromIndex = c;
			} else {
				break;
			}
		}
		//代表需要将列直接进行收缩
		if(delFromIndex!=-1){
			for (List<Cell> row : table) {
				for (int c = row.size() - 1; c >= delFromIndex; c--) {
					row.remove(c);
				}
			}
		}
	}

	/**
	 * 收缩行操作
	 */
	private void shrinkRow() {
		// Drops trailing rows whose slots are all null, stopping at the first row that has a cell;
		// row 0 is always kept.
		for (int i = table.size() - 1; i >= 1; i--) {
			boolean isAllNull = table.get(i).stream().allMatch((cell) -> cell == null);
			if (isAllNull) {
				// 删除行
				table.remove(i);
			} else {
				break; // 非空行终止执行
			}
		}
	}

	/**
	 * 收缩内容-成员
	 * 
	 * @param isTemplate
	 *            是否是模板
	 */
	public void shrinkContent(boolean isTemplate) {
		// Cells with members keep their slot but have member and dimension names cleared; for a
		// template their value and change flag are also reset. Cells with no members, no user
		// object and no formula are replaced by null.
		int colIdx = 0;
		for (List<Cell> row : table) {
			colIdx = 0;
			for (Cell cell : row) {
				if (cell != null) {
					if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
						for (IDimMember e : cell.getMemberFromUserObject()) {
							// 去除对象冗余数据（成员方式）
							if (e.getDimension() != null) {
								e.getDimension().setName(null);
							}
							e.setName(null);
						}
						if (isTemplate) {
							// 需要同步置空值，影响零值显示
							cell.setValue(null);
							cell.setChangeVal(false);
						}
					} else if (cell.getUserObject() == null && !cell.hasFormula()) {
						// set null
						row.set(colIdx, null);
					}
				}

				colIdx++;
			}
		}
	}

	// 添加到指定列，调整表身大小
	public void insertColumn(int i) {
		// Only inserts before an existing column; indexes at or past the width are ignored.
		if (!ensureMaxCol(i)) {
			return;
		}
		for (List<Cell> column : table) {
			column.add(i, createCell(false));
		}
	}

	/**
	 * 添加新列，自动扩张动态表格
	 */
	public void addColumn() {
		// Does nothing on an empty table, since it only widens existing rows.
		for (List<Cell> column : table) {
			column.add(createCell(false));
		}
	}

	/**
	 * 添加指定数量的新列，自动扩张动态表格
	 * @param colCount 要添加的列数
	 */
	public void addColumns(int colCount) {
		for (List<Cell> row : table) {
			for (int i = 0; i < colCount; i++) {
				row.add(createCell(false));
			}
		}
	}

	public void clear() {
		table.clear();
	}

	/**
	 * <p>
	 * 根据当前报表行数(>=0)
	 * </p>
	 * 
	 * @return
	 */
	public int getMaxRowCount() {
		// Same as table.size(); the guard only ever picks 0 when the size is already 0.
		return table.size() > 0 ? table.size() : 0;
	}

	/**
	 * <p>
	 * 根据某一行获取当前列数
	 * </p>
	 * 
	 * @return
	 */
	public int getCountOnRow(int row) {
		return table.get(row).size();
	}

	/**
	 * <p>
	 * 根据当前报表列数 (>=0)
	 * </p>
	 * 
	 * @return
	 */
	public int getMaxColumnCount() {
		// Reads the width from row 0 only, returning 0 when there are no rows.
		return table.size() > 0 ? table.get(0).size() : 0;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * Produces a keyed fragment, "name":{...}, not a whole JSON object; the row and column counts
	 * are written as quoted strings.
	 */
	public String toJSon() {
		StringBuilder json = new StringBuilder();
		json.append('"').append(sheetName).append("\":{");

		json.append("\"name\":\"").append(sheetName).append("\",");
		json.append("\"rowCount\":\"").append(getMaxOrDefault(getMaxRowCount(), true)).append("\",");
		json.append("\"columnCount\":\"").append(getMaxOrDefault(getMaxColumnCount(), false)).append("\",");
		json.append(toTableJSon());

		json.append('}');
		return json.toString();
	}

	/**
	 * <p>
	 * 不足获取最大值
	 * </p>
	 * 
	 * @param max
	 * @param isRow
	 * @return
	 */
	private int getMaxOrDefault(int max, boolean isRow) {
		// Reports at least 2000 rows or 52 columns: a 10-row sheet reports 2000, a 2500-row sheet
		// reports 2500.
		return Math.max(max, isRow ? DEFAULT_MAX_ROW : DEFAULT_MAX_COL);
	}

	/**
	 * <p>
	 * 组装单元格数据（仅维度界面取数改变）
	 * </p>
	 */
	public String toJson_dataDomain() {
		StringBuilder json = new StringBuilder();
		json.append("{\"data\":[");
		int maxRows = getMaxRowCount();
		int maxCols = getMaxColumnCount();
		boolean hasMoreOne = false;
		for (int r = 0; r < maxRows; r++) {
			for (int c = 0; c < maxCols; c++) {
				// getCell fills every empty slot with a new Cell while scanning, so after this
				// call the grid has no null positions.
				Cell cell = getCell(r, c);
				if (cell.isMdDataDomain() && cell.isChangeVal()) {
					if (hasMoreOne) {
						json.append(',');
					}
					json.append("{\"r\":").append(r).append(',');
					json.append("\"c\":").append(c).append(',');
					json.append("\"v\":").append(cell.valueToString());
					json.append('}');
					// Clearing the flag means a second call only returns cells changed since this
					// one.
					cell.setChangeVal(false);
					hasMoreOne = true;
				}
			}
		}
		json.append("]}");
		return json.toString();
	}

	/**
	 * Returns one r/c/v map per changed cell and clears each flag, so repeated calls do not resend
	 * the same values.
	 */
	public List<Map<String, Object>> createClientValuesConfig() {
		// 注意cells中只有已进行过计算的单元格，还没计算的不能返回到前端展示
		List<Map<String, Object>> cellValues = new ArrayList<>();
		iteratorCells(cell -> {

			// 注意，存在是单元格无论值是否改变都会发送到客户端，导致单元格分栏显示
			if (cell.isChangeVal()) {

				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", cell.getValue());
				cellValues.add(e);
				cell.setChangeVal(false);
			}
		});
		return cellValues;
	}

	/**
	 * <p>
	 * 是否存在值已改变的单元格（isOnlyMd为true时仅判断维度界面单元格）
	 * </p>
	 * 
	 * @return
	 */
	public boolean hasModified(boolean isOnlyMd) {
		// Returns at the first changed cell that counts: any changed dimension-view cell, or any
		// changed cell at all when isOnlyMd is false.
		for (List<Cell> row : table) {
			for (Cell cell : row) {
				if (cell != null && cell.isChangeVal()) {
					if (cell.isMdDataDomain()) {// 维度界面的情况进行刷新
						return true;
					} else {
						if (!isOnlyMd) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the live grid, so a caller's edits change this sheet directly and can break the
	 * equal-width rule.
	 */
	public List<List<Cell>> getTable() {
		return table;
	}

	/**
	 * Unlike getUserObject(key), this creates the map when it is absent.
	 */
	public Map<String, Object> getUserObject() {
		if (userObject == null) {
			userObject = new HashMap<>();
		}
		return userObject;
	}

	/**
	 * Builds "data": {"dataTable": {...}} with one object per row keyed by row index and one entry
	 * per non-null cell keyed by column index; merged spans, if found, are prepended with a comma.
	 */
	public String toTableJSon() {
		StringBuilder json = new StringBuilder();
		SpanMergeHandler spanHandler = new SpanMergeHandler();
		json.append("\"data\": {").append("\"dataTable\": {");
		int r = -1;
		for (List<Cell> row : table) {
			r++;
			json.append('"').append(r).append("\":{");
			int c = -1;
			int nullcount = 0;
			if (row != null) {
				for (Cell cell : row) {
					c++;
					if (cell == null) {
						nullcount++;
						continue;
					}
					json.append('"').append(c).append("\":{");
					json.append(cell.toJSon());
					json.append("},");

					// merge
					spanHandler.findAndMergeSpan(cell, r, c);
				}
				// Drops the comma after the last cell only when the row wrote at least one cell;
				// an all-null row stays as "r":{}.
				if (nullcount != row.size()) {
					json.deleteCharAt(json.length() - 1);
				}
				json.append("},");
			}
		}
		// Removes the comma after the last row; a null row writes nothing at all, not even an
		// empty object.
		if (!table.isEmpty()) {
			json.deleteCharAt(json.length() - 1);
		}
		json.append("}}");

		if (!spanHandler.isEmpty()) {
			json.insert(0, spanHandler.toJSon() + ",");
		}
		return json.toString();
	}

	/**
	 * Out-of-range positions are ignored silently; the grid never grows here.
	 */
	public void setCellToNULL(int row, int col) {
		if (row < getMaxRowCount() && col < getMaxColumnCount()) {
			table.get(row).set(col, null);
		}
	}

}
