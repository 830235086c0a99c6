package kd.epm.eb.common.ebcommon.spread.formula.util;

public class CellReferenceHelper {

    public static boolean reviseSheetName(String sheetName) {
        // GAP: body to write
        return false;
    }
}
