package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The formula to set on one cell: row r, column c and formula f; a null or empty formula clears
 * the cell's formula.
 */
public class FormulaCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private String f;

    public FormulaCell(ECell cell, String formula) {
        this.r = cell.getRow();
        this.c = cell.getCol();
        this.f = formula;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getF() {
        return f;
    }
}
