/*
 * Single cell reference node; getName builds the text through CellReference, marking row and
 * column absolute wherever the stored relative flag is false. As a Functional node it is swapped
 * for a supplier code in the encode pass.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.util.CellReference;

public class ReferenceExpr extends Expression implements Functional {
	public static final String ERROR_REF = "#REF!";
	public int row;
	public int col;
	/**
	 * Both flags default to relative, so a new reference has no absolute markers until a setter
	 * changes them.
	 */
	private boolean isColRel = true;
	private boolean isRowRel = true;

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		buffer.append(getName());
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}

	public String getName() {
		// Any negative row or column yields ERROR_REF instead of a cell name.
		if ((this.row < 0) || (this.col < 0)) {
			return "#REF!";
		}
		CellReference ref = new CellReference(this.row, this.col);
		ref.setColAbsolute(!this.isColRel);
		ref.setRowAbsolute(!this.isRowRel);
		return ref.toString();
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public boolean isColRel() {
		return isColRel;
	}

	public void setColRel(boolean isColRel) {
		this.isColRel = isColRel;
	}

	public boolean isRowRel() {
		return isRowRel;
	}

	public void setRowRel(boolean isRowRel) {
		this.isRowRel = isRowRel;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}
}
