package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * Formula text produced by visiting one node; empty when the node gives no text.
 */
public class FormulaVisitResult {

    private String formulaStr = "";

    public FormulaVisitResult() {
    }

    public FormulaVisitResult(String formulaStr) {
        setFormulaStr(formulaStr);
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr == null ? "" : formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    @Override
    public String toString() {
        return formulaStr;
    }
}
