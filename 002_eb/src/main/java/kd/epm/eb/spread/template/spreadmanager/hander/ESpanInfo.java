/*
 * Describes one merged cell range by its size, as row and column counts, and by an anchor row and
 * column. The anchor starts unset and only moves toward smaller values as cells of the range
 * report their positions. Equality compares only the anchor.
 */
package kd.epm.eb.spread.template.spreadmanager.hander;

import java.io.Serializable;

public class ESpanInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * A fresh span covers a single cell until its counts are set.
	 */
	private int rowcount = 1;
	private int colcount = 1;
	/**
	 * -1 marks the anchor as not yet set, so the first setRow or setCol stores its value outright.
	 * Example: setRow(5) then setRow(3) leaves row at 3.
	 */
	private int row = -1;
	private int col = -1;
	private transient int hashcode = 0;
	
	public ESpanInfo() {
	}
	
	public ESpanInfo(int rowcount,int colcount) {
		this.rowcount=rowcount;
		this.colcount=colcount;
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

	//最终取的合并单元格数据是最小的row和col的值
	public void setRow(int row) {
		if(this.row==-1){
			this.row=row;
		}else{
			this.row=Math.min(this.row, row);
		}
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		if(this.col==-1){
			this.col=col;
		}else{
			this.col=Math.min(this.col, col);
		}
	}
	
	@Override
	public int hashCode() {
		if(this.hashcode!=0)return this.hashcode;
		hashcode = (this.row >>16)^(this.col); 
		return this.hashcode;
	}
	
	@Override
	public boolean equals(Object other){
		if(other instanceof ESpanInfo)
			if(this.getRow() ==((ESpanInfo)other).row && this.getCol() ==((ESpanInfo)other).col)
				return true;
		return false;
	}
}
