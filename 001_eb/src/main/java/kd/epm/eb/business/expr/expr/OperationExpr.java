package kd.epm.eb.business.expr.expr;

import java.util.List;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.oper.AbstractOper;

public class OperationExpr {

    public OperationExpr() {
        // GAP: body to write
    }

    public OperationExpr(AbstractOper operType) {
        // GAP: body to write
    }

    public String toOlap() {
        // GAP: body to write
        return null;
    }

    public Object doCalc(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public Type getReturnType() {
        // GAP: body to write
        return null;
    }

    public void init(Evaluator evaluator) {
        // GAP: body to write
    }

    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // GAP: body to write
        return null;
    }

    public String getCacheKey() {
        // GAP: body to write
        return null;
    }

    public String getShowString(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public Object getOperType() {
        // GAP: body to write
        return null;
    }

    public Object calc(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }
}
