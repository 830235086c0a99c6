/*
 * Holds a rectangle of cells as two corner positions plus, for each corner's row and column,
 * whether it is relative. The string constructor reads these from an AreaReference, and
 * toFormulaString writes them back through a new AreaReference, so text turns into fields and
 * back. All fields are final, so an instance never changes after construction.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import kd.epm.eb.common.ebcommon.spread.formula.util.AreaReference;
import kd.epm.eb.common.ebcommon.spread.formula.util.CellReference;

/**
 * 区域引用，如 A1:B2、$A$1:B2、A:B、1:3
 */
public class AreaPtg extends Ptg {

    /**
     * The first corner comes from cells[0] of the AreaReference and the last corner from cells[1].
     */
    private final int firstRow;
    private final int firstColumn;
    private final int lastRow;
    private final int lastColumn;
    /**
     * Each flag is the negation of the matching absolute flag, so in "$A$1:B2" both first-corner
     * flags are false and both last-corner flags are true.
     */
    private final boolean firstRowRelative;
    private final boolean firstColRelative;
    private final boolean lastRowRelative;
    private final boolean lastColRelative;

    public AreaPtg(int firstRow, int firstColumn, int lastRow, int lastColumn, boolean firstRowRelative,
                   boolean firstColRelative, boolean lastRowRelative, boolean lastColRelative) {
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.lastRow = lastRow;
        this.lastColumn = lastColumn;
        this.firstRowRelative = firstRowRelative;
        this.firstColRelative = firstColRelative;
        this.lastRowRelative = lastRowRelative;
        this.lastColRelative = lastColRelative;
    }

    /**
     * From A1 style text such as "A1:B2".
     */
    public AreaPtg(String ref) {
        // Hands the reading of the text to AreaReference and takes its two corner cells.
        this(new AreaReference(ref).getCells());
    }

    private AreaPtg(CellReference[] cells) {
        this(cells[0].getRow(), cells[0].getCol(), cells[1].getRow(), cells[1].getCol(),
                !cells[0].isRowAbsolute(), !cells[0].isColAbsolute(), !cells[1].isRowAbsolute(), !cells[1].isColAbsolute());
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    public boolean isFirstRowRelative() {
        return firstRowRelative;
    }

    public boolean isFirstColRelative() {
        return firstColRelative;
    }

    public boolean isLastRowRelative() {
        return lastRowRelative;
    }

    public boolean isLastColRelative() {
        return lastColRelative;
    }

    @Override
    public String toFormulaString() {
        AreaReference ref = new AreaReference(firstRow, firstColumn, lastRow, lastColumn);
        // The absolute flags are set on the new reference's corners before toString, so "$" marks
        // come back wherever a relative flag is false.
        ref.getCells()[0].setRowAbsolute(!firstRowRelative);
        ref.getCells()[0].setColAbsolute(!firstColRelative);
        ref.getCells()[1].setRowAbsolute(!lastRowRelative);
        ref.getCells()[1].setColAbsolute(!lastColRelative);
        return ref.toString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_REF;
    }

    @Override
    public Object clone() {
        // Copies all eight fields into a new instance.
        return new AreaPtg(firstRow, firstColumn, lastRow, lastColumn, firstRowRelative, firstColRelative,
                lastRowRelative, lastColRelative);
    }
}
