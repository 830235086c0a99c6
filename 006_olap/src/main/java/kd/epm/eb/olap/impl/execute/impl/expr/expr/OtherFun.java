package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;

public class OtherFun {

    public OtherFun() {
        // GAP: body to write
    }

    public OtherFun(String funcStr) {
        // GAP: body to write
    }

    public void setFunctionName(String functionName) {
        // GAP: body to write
    }

    public void setFunctionKey(String functionKey) {
        // GAP: body to write
    }

    public void setParams(ArrayList params) {
        // GAP: body to write
    }

    public Object getParams() {
        // GAP: body to write
        return null;
    }

    public FormulaVisitResult formulaVisit(FormulaVisitContext formulaVisitContext) {
        // GAP: body to write
        return null;
    }
}
