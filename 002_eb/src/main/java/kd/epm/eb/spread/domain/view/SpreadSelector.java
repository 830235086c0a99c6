/*
 * Holds a rectangular cell selection with every coordinate clamped to zero or above, and renders
 * it as position text through ExcelUtils.xy2Pos.
 */
package kd.epm.eb.spread.domain.view;

import java.io.Serializable;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ToStringHelper;

public class SpreadSelector implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 选取范围，负数按0处理
	 */
	private int startRow = -1;
	private int startCol = -1;
	private int endRow = -1;
	private int endCol = -1;

	/**
	 * Negative inputs become 0, e.g. (-3, 2, 5, -1) is stored as startRow 0, startCol 2, endRow 5,
	 * endCol 0; start and end are not reordered.
	 */
	public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
		this.startRow = startRow < 0 ? 0 : startRow;
		this.startCol = startCol < 0 ? 0 : startCol;
		this.endRow = endRow < 0 ? 0 : endRow;
		this.endCol = endCol < 0 ? 0 : endCol;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	/**
	 * True unless start and end name the same cell, so (1, 1, 1, 1) counts as a single cell.
	 */
	public boolean isMultiSelectCells() {
		return this.startRow != this.endRow || this.startCol != this.endCol;
	}

	public String getRangePosition() {
		return getStartPosition() + ":" + getEndPosition();
	}

	/**
	 * xy2Pos takes the column first and the row second.
	 */
	public String getEndPosition() {
		return ExcelUtils.xy2Pos(endCol, endRow);
	}

	public String getStartPosition() {
		return ExcelUtils.xy2Pos(startCol, startRow);
	}

	/**
	 * Returns the same text as getRangePosition.
	 */
	public String getRect() {
		return getStartPosition() + ":" + getEndPosition();
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

}
