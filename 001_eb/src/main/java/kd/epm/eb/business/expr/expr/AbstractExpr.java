package kd.epm.eb.business.expr.expr;

import java.util.List;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

public abstract class AbstractExpr {

    public Object doCalc(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public String getCacheKey() {
        // GAP: body to write
        return null;
    }

    public void init(Evaluator evaluator) {
        // GAP: body to write
    }

    public Type getReturnType() {
        // GAP: body to write
        return null;
    }

    public String getShowString(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public String toOlap() {
        // GAP: body to write
        return null;
    }

    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // GAP: body to write
        return null;
    }

    public boolean needCache() {
        // GAP: body to write
        return false;
    }

    public Object calc(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }
}
