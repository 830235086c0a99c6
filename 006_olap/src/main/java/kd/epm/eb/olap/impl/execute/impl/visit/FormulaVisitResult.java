package kd.epm.eb.olap.impl.execute.impl.visit;

public class FormulaVisitResult {

    public FormulaVisitResult() {
        // GAP: body to write
    }

    public FormulaVisitResult(String value) {
        // GAP: body to write
    }

    public void setFormulaStr(Object formulaStr) {
        // GAP: body to write
    }

    public boolean getFormulaStr() {
        // GAP: body to write
        return false;
    }
}
