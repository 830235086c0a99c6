/*
 * Describes a merged cell span: row and column counts that default to 1 by 1, and a top-left
 * corner that starts unset at -1.
 */
package kd.epm.eb.spread.model;

import java.io.Serializable;

public class SpanInfo  implements  Serializable{
	
	private static final long serialVersionUID = 1L;

	private int rowcount=1;
	
	private int colcount=1;

	//起始行号
	private int row=-1;
	
	//起始列号
	private int col=-1;
	
	public SpanInfo() {
	}
	
	public SpanInfo(int rowcount, int colcount) {
		this.rowcount = rowcount;
		this.colcount = colcount;
	}

	public int getRowcount() {
		return rowcount;
	}

	public void setRowcount(int rowcount) {
		this.rowcount = rowcount;
	}

	public int getColcount() {
		return colcount;
	}

	public void setColcount(int colcount) {
		this.colcount = colcount;
	}

	public int getRow() {
		return row;
	}

	/**
	 * Keeps the smallest row passed in, so calling it for every cell in the span leaves the top
	 * row; for example, 5, then 3, then 4 gives 3.
	 */
	public void setRow(int row) {
		if(this.row==-1) {
			this.row=row;
		}else {
			this.row=Math.min(this.row, row);
		}

	}
	
	public int getCol() {
		return col;
	}

	/**
	 * Applies the same minimum rule to find the leftmost column.
	 */
	public void setCol(int col) {
		if(this.col==-1) {
			this.col=col;
		}else {
			this.col=Math.min(this.col, col);
		}
	}

	@Override
	public int hashCode() {
		return this.rowcount*11+this.colcount*17;
	}

	@Override
	public boolean equals(Object object) {
		return this==object;
	}
}
