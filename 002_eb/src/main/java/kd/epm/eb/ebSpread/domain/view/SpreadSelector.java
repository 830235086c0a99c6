/*
 * Holds a rectangular cell selection as start and end row and column indexes. It turns them into
 * position strings through ExcelUtils.xy2Pos, either for each cell, for the two corners or as a
 * "start:end" range.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.ToStringHelper;

public class SpreadSelector implements Serializable{


	private static final long serialVersionUID = 1L;

	private int startRow = -1;
	private int startCol = -1;
	private int endRow = -1;
	private int endCol = -1;

	public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
		// Negative inputs are clamped to 0, so the -1 field defaults never survive construction.
		this.startRow = startRow<0 ?0:startRow;
		this.startCol = startCol<0 ?0:startCol;
		this.endRow = endRow<0 ?0:endRow;
		this.endCol = endCol<0 ?0:endCol;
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
	
	public boolean isMultiSelectCells(){
		// False only when the start and end name the same single cell.
		return startRow != endRow || startCol != endCol;
	}
	
	public List<String> getRangePosition(){
		// Capacity is the rectangle's cell count; for example, columns 2..3 and rows 0..2 give
		// 2*3=6.
		List<String> list = new ArrayList<String>((endCol+1-startCol)*(endRow+1-startRow));
		for(int colIdx=startCol;colIdx<=endCol;colIdx++){	//按列遍历,每列内再遍历各行
			for(int rowIdx=startRow;rowIdx<=endRow;rowIdx++){
				list.add(ExcelUtils.xy2Pos(colIdx,rowIdx));
			}
		}
		return list;
	}
	
	public String getEndPosition(){
		return ExcelUtils.xy2Pos(endCol,endRow);
	}
	
	public String getStartPosition(){
		return ExcelUtils.xy2Pos(startCol,startRow);
	}
	
	public String getRect(){
		return getStartPosition()+":"+getEndPosition();
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}
}
