/*
 * A cell reference qualified by a sheet name. Row, column and relative flags come from a wrapped
 * ReferencePtg, and printing puts the sheet name, quoted when needed, before '!' and the cell
 * text.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import kd.epm.eb.common.ebcommon.spread.formula.util.CellReferenceHelper;

/**
 * 带工作表名的单元格引用，如 Sheet1!A1。It is not a {@link ReferencePtg}, so a parser telling the two
 * apart by type keeps the sheet name.
 */
public class Ref3DPtg extends Ptg {

    private final String sheetName;

    private final ReferencePtg ref;

    /**
     * The cell text is parsed by ReferencePtg, so text that is not an A1 reference throws
     * IllegalArgumentException here.
     */
    public Ref3DPtg(String sheetName, String ref) {
        this(sheetName, new ReferencePtg(ref));
    }

    private Ref3DPtg(String sheetName, ReferencePtg ref) {
        this.sheetName = sheetName;
        this.ref = ref;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return ref.getRow();
    }

    public int getColumn() {
        return ref.getColumn();
    }

    public boolean isRowRelative() {
        return ref.isRowRelative();
    }

    public boolean isColRelative() {
        return ref.isColRelative();
    }

    @Override
    public String toFormulaString() {
        // Example: sheet "My Sheet" with ref "$A$1" gives 'My Sheet'!$A$1, while a sheet named
        // Sheet1 stays unquoted.
        return CellReferenceHelper.reviseSheetName(sheetName) + '!' + ref.toFormulaString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_REF;
    }

    @Override
    public Object clone() {
        return new Ref3DPtg(sheetName, (ReferencePtg) ref.clone());
    }
}
