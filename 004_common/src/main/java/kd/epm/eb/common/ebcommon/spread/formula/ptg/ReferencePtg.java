/*
 * A single-cell reference token with a 0-based row and column plus relative flags. It is built
 * from coordinates or A1 text and printed back through CellReference, which stores the opposite,
 * absolute flags.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import kd.epm.eb.common.ebcommon.spread.formula.util.CellReference;

/**
 * 单元格引用，如 A1、$A$1
 */
public class ReferencePtg extends Ptg {

    private final int row;

    private final int column;

    private final boolean rowRelative;

    private final boolean colRelative;

    public ReferencePtg(int row, int column, boolean rowRelative, boolean colRelative) {
        this.row = row;
        this.column = column;
        this.rowRelative = rowRelative;
        this.colRelative = colRelative;
    }

    /**
     * From A1 style text such as "B3" or "$B$3".
     */
    public ReferencePtg(String ref) {
        this(new CellReference(ref));
    }

    private ReferencePtg(CellReference cell) {
        // CellReference marks the absolute parts, so each flag is inverted here: "$B3" gives row 2
        // and column 1, with the row relative and the column not.
        this(cell.getRow(), cell.getCol(), !cell.isRowAbsolute(), !cell.isColAbsolute());
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public boolean isRowRelative() {
        return rowRelative;
    }

    public boolean isColRelative() {
        return colRelative;
    }

    @Override
    public String toFormulaString() {
        // The flags are inverted back, so "$B3" prints as "$B3" again; a row of -1 prints as the
        // column letters alone.
        return new CellReference(row, column, !rowRelative, !colRelative).toString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_REF;
    }

    @Override
    public Object clone() {
        return new ReferencePtg(row, column, rowRelative, colRelative);
    }
}
