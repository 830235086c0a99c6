/*
 * Range node holding start and end row and column numbers plus one relative flag per coordinate.
 * getName turns these into range text through AreaReference, copying each flag inverted onto the
 * matching corner cell, or yields #REF! for invalid coordinates. output wraps that text in the
 * formatter's before and after hooks.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.util.AreaReference;

public class AreaExpr extends Expression {
	private int start_row;
	private int start_col;
	private int end_row;
	private int end_col;
	/**
	 * The constructor sets all four flags to true, so a new range is fully relative until a setter
	 * marks a coordinate absolute.
	 */
	private boolean isFirstRowRel;
	private boolean isLastRowRel;
	private boolean isFirstColRel;
	private boolean isLastColRel;

	public AreaExpr(int start_row, int start_col, int end_row, int end_col) {
		this.start_row = start_row;
		this.start_col = start_col;
		this.end_col = end_col;
		this.end_row = end_row;
		this.isFirstRowRel = true;
		this.isLastRowRel = true;
		this.isFirstColRel = true;
		this.isLastColRel = true;
	}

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
		// Returns #REF! when any coordinate is negative, unless both rows are -1 or both columns
		// are -1; those pairs go on to AreaReference. Example: (-1, 2, -1, 4) reaches
		// AreaReference, while (3, -1, 5, 4) returns #REF! because only one column is -1.
		if (((start_row < 0) || (start_col < 0) || (end_row < 0) || (end_col < 0))
				&& ((start_row != -1) || (end_row != -1)) && ((start_col != -1) || (end_col != -1))) {
			return "#REF!";
		}

		AreaReference ref = new AreaReference(this.start_row, this.start_col, this.end_row, this.end_col);
		// getCells()[0] gets the first-row and first-column flags and getCells()[1] the last ones;
		// the stored flags mean relative, so each is negated into the absolute setting.
		ref.getCells()[0].setColAbsolute(!this.isFirstColRel);
		ref.getCells()[0].setRowAbsolute(!this.isFirstRowRel);
		ref.getCells()[1].setColAbsolute(!this.isLastColRel);
		ref.getCells()[1].setRowAbsolute(!this.isLastRowRel);
		return ref.toString();
	}

	public int getEnd_col() {
		return end_col;
	}

	public void setEnd_col(int end_col) {
		this.end_col = end_col;
	}

	public int getEnd_row() {
		return end_row;
	}

	public void setEnd_row(int end_row) {
		this.end_row = end_row;
	}

	public boolean isFirstColRel() {
		return isFirstColRel;
	}

	public void setFirstColRel(boolean isFirstColRel) {
		this.isFirstColRel = isFirstColRel;
	}

	public boolean isFirstRowRel() {
		return isFirstRowRel;
	}

	public void setFirstRowRel(boolean isFirstRowRel) {
		this.isFirstRowRel = isFirstRowRel;
	}

	public boolean isLastColRel() {
		return isLastColRel;
	}

	public void setLastColRel(boolean isLastColRel) {
		this.isLastColRel = isLastColRel;
	}

	public boolean isLastRowRel() {
		return isLastRowRel;
	}

	public void setLastRowRel(boolean isLastRowRel) {
		this.isLastRowRel = isLastRowRel;
	}

	public int getStart_col() {
		return start_col;
	}

	public void setStart_col(int start_col) {
		this.start_col = start_col;
	}

	public int getStart_row() {
		return start_row;
	}

	public void setStart_row(int start_row) {
		this.start_row = start_row;
	}
}
