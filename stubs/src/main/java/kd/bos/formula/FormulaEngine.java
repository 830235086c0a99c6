/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.formula;

import java.util.Map;
import kd.bos.formula.excel.Expr;

public class FormulaEngine {

    public static Expr parseFormula(String expr) {
        return null;
    }

    public static Object execExcelFormula(Expr expression, Map variableMap) {
        return null;
    }
}
