/*
 * Describes a merged cell span: its row and column counts, default 1, and its top-left row and
 * column, which start at -1.
 */
package kd.epm.eb.ebSpread.model;

import java.io.Serializable;

public class SpanInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int rowcount = 1;
	
	private int colcount = 1;
	
	private int row = -1;
	
	private int col = -1;
	
	public SpanInfo() { }
	
	public SpanInfo(int rowcount, int colcount)
	{
		this.rowcount = rowcount;
		this.colcount = colcount;
	}

	public int getRowcount() 
	{
		return rowcount;
	}

	public void setRowcount(int rowcount) 
	{
		this.rowcount = rowcount;
	}

	public int getColcount() 
	{
		return colcount;
	}

	public void setColcount(int colcount)
	{
		this.colcount = colcount;
	}

	public int getRow() {
		return row;
	}

	/**
	 * The first call stores the row, later calls keep the smallest seen; setRow(4), setRow(2),
	 * setRow(7) leaves 2, and setCol works the same way.
	 */
	public void setRow(int row) {
		if(this.row == -1)
			this.row = row;
		else
			this.row = Math.min(this.row, row);
	}
 
	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		if(this.col == -1)
			this.col = col;
		else
			this.col = Math.min(this.col, col);
	}

	/**
	 * Hash uses only the counts while equals is identity, so equal objects share a hash.
	 */
	public int hashCode()
	{
		return rowcount * 11 + colcount * 17;
	}
	
	public boolean equals(Object other)
	{
		return this == other;
	}
}
