/*
 * Pairs a sheet name with an AreaPtg that holds the corners. Each corner getter and relative flag
 * reads through to that inner area. toFormulaString puts the sheet name, passed through
 * reviseSheetName, before "!" and the area text, so a sheet name with an area "A1:B2" comes out as
 * that prefix followed by A1:B2.
 */
package kd.epm.eb.common.ebcommon.spread.formula.ptg;

import kd.epm.eb.common.ebcommon.spread.formula.util.CellReferenceHelper;

/**
 * 带工作表名的区域引用，如 Sheet1!A1:B2。It is not an {@link AreaPtg}, so a parser telling the two
 * apart by type keeps the sheet name.
 */
public class Area3DPtg extends Ptg {

    private final String sheetName;

    /**
     * Owned by this token and never handed out, so the getters are the only view of it.
     */
    private final AreaPtg area;

    public Area3DPtg(String sheetName, String ref) {
        this(sheetName, new AreaPtg(ref));
    }

    /**
     * Both the text constructor and clone pass a newly made AreaPtg here.
     */
    private Area3DPtg(String sheetName, AreaPtg area) {
        this.sheetName = sheetName;
        this.area = area;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getFirstRow() {
        return area.getFirstRow();
    }

    public int getFirstColumn() {
        return area.getFirstColumn();
    }

    public int getLastRow() {
        return area.getLastRow();
    }

    public int getLastColumn() {
        return area.getLastColumn();
    }

    public boolean isFirstRowRelative() {
        return area.isFirstRowRelative();
    }

    public boolean isFirstColRelative() {
        return area.isFirstColRelative();
    }

    public boolean isLastRowRelative() {
        return area.isLastRowRelative();
    }

    public boolean isLastColRelative() {
        return area.isLastColRelative();
    }

    @Override
    public String toFormulaString() {
        return CellReferenceHelper.reviseSheetName(sheetName) + '!' + area.toFormulaString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return Ptg.CLASS_REF;
    }

    @Override
    public Object clone() {
        // Clones the inner area too, so the copy shares nothing with this token but the name
        // string.
        return new Area3DPtg(sheetName, (AreaPtg) area.clone());
    }
}
